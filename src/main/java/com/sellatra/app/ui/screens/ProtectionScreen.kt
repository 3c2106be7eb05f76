package com.sellatra.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.sellatra.app.ui.viewmodel.MainViewModel

private val MODES = listOf("NORMAL", "PROTEGIDO", "FECHADO", "NAO_PERTURBE", "EMERGENCIA")

@Composable
fun ProtectionScreen(viewModel: MainViewModel) {
    val mode by viewModel.protectionMode.collectAsState()
    val blockPrivate by viewModel.blockPrivate.collectAsState()
    val smsChallenge by viewModel.smsChallengeEnabled.collectAsState()
    val temporaryAuth by viewModel.temporaryAuthDuration.collectAsState()
    val reincidence by viewModel.reincidenceEnabled.collectAsState()
    val callsLimit by viewModel.reincidenceCallsLimit.collectAsState()
    val reincidenceMinutes by viewModel.reincidenceMinutes.collectAsState()

    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Modo de proteção", style = MaterialTheme.typography.titleMedium)
        MODES.forEach { option ->
            Row(
                Modifier.fillMaxWidth().selectable(mode == option) { viewModel.setProtectionMode(option) },
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(selected = mode == option, onClick = null)
                Text(option, Modifier.padding(8.dp))
            }
        }
        SettingSwitch("Bloquear números privados", blockPrivate) { viewModel.setBlockPrivate(it) }
        SettingSwitch("Desafio por SMS", smsChallenge) { viewModel.setSmsChallengeEnabled(it) }
        NumberSetting("Autorização temporária (minutos)", temporaryAuth) { viewModel.setTemporaryAuthDuration(it) }
        SettingSwitch("Reincidência", reincidence) { viewModel.setReincidenceEnabled(it) }
        NumberSetting("Chamadas para liberar", callsLimit) { viewModel.setReincidenceCallsLimit(it) }
        NumberSetting("Janela de reincidência (minutos)", reincidenceMinutes) { viewModel.setReincidenceMinutes(it) }
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Saves each edit that is a whole number; any other text stays on screen unsaved.
 */
@Composable
private fun NumberSetting(label: String, value: Int, onSave: (Int) -> Unit) {
    var text by remember(value) { mutableStateOf(value.toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it; it.toIntOrNull()?.let(onSave) },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    )
}
