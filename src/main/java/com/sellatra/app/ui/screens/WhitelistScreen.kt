package com.sellatra.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatra.app.ui.theme.TextGray
import com.sellatra.app.ui.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun WhitelistScreen(viewModel: MainViewModel) {
    val trustedNumbers by viewModel.trustedNumbers.collectAsState()
    val temporaryAccesses by viewModel.activeTemporaryAccesses.collectAsState()
    var number by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }

    LazyColumn(Modifier.padding(16.dp)) {
        item {
            Text("Números confiáveis", style = MaterialTheme.typography.titleMedium)
            FormField("Número", number) { number = it }
            FormField("Nome", name) { name = it }
            Button(
                onClick = { viewModel.addTrustedNumber(number, name); number = ""; name = "" },
                enabled = number.isNotBlank()
            ) { Text("Adicionar número") }
        }
        items(trustedNumbers) { trusted ->
            EntryRow(trusted.name, trusted.number, "Remover ${trusted.number}") { viewModel.removeTrustedNumber(trusted) }
        }
        item { Text("Acessos temporários", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium) }
        items(temporaryAccesses) { access ->
            EntryRow(
                access.number,
                "${access.authorizedName} · até ${formatTime(access.expiresAt)}",
                "Revogar ${access.number}"
            ) { viewModel.removeTemporaryAccess(access.number) }
        }
    }
}

@Composable
internal fun FormField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    )
}

/**
 * One list entry: a title, a line under it and a delete button described by actionLabel.
 */
@Composable
internal fun EntryRow(title: String, subtitle: String, actionLabel: String, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title)
            Text(subtitle, color = TextGray, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = onAction) { Icon(Icons.Filled.Delete, contentDescription = actionLabel) }
    }
}

internal fun formatTime(millis: Long): String =
    SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(millis))
