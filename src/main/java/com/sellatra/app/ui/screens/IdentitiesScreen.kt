package com.sellatra.app.ui.screens

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatra.app.ui.viewmodel.MainViewModel

@Composable
fun IdentitiesScreen(viewModel: MainViewModel) {
    val identities by viewModel.identities.collectAsState()
    var mainName by remember { mutableStateOf("") }
    var nicknames by remember { mutableStateOf("") }

    LazyColumn(Modifier.padding(16.dp)) {
        item {
            Text("Identidades autorizadas", style = MaterialTheme.typography.titleMedium)
            FormField("Nome principal", mainName) { mainName = it }
            FormField("Apelidos (separados por vírgula)", nicknames) { nicknames = it }
            Button(
                onClick = { viewModel.addIdentity(mainName, nicknames); mainName = ""; nicknames = "" },
                enabled = mainName.isNotBlank()
            ) { Text("Adicionar identidade") }
        }
        items(identities) { identity ->
            EntryRow(identity.mainName, identity.nicknames, "Remover ${identity.mainName}") { viewModel.removeIdentity(identity) }
        }
    }
}
