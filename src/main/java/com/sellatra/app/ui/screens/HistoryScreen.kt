package com.sellatra.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatra.app.ui.theme.GreenActive
import com.sellatra.app.ui.theme.RedBlocked
import com.sellatra.app.ui.theme.TextGray
import com.sellatra.app.ui.viewmodel.MainViewModel

@Composable
fun HistoryScreen(viewModel: MainViewModel) {
    val events by viewModel.callEvents.collectAsState()

    LazyColumn(Modifier.padding(16.dp)) {
        item { Button(onClick = { viewModel.clearHistory() }) { Text("Limpar histórico") } }
        items(events) { event ->
            Column(Modifier.padding(vertical = 6.dp)) {
                // Private callers are logged with an empty number, as the notification shows them.
                Text(event.number.ifEmpty { "Número Privado" })
                Text(
                    if (event.isAllowed) "Permitida" else "Bloqueada",
                    color = if (event.isAllowed) GreenActive else RedBlocked,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text("${formatTime(event.timestamp)} · ${event.ruleResponsible}", color = TextGray, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
