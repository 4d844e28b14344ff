package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import com.talterel.nexora20.ui.viewmodels.DeleteAccountState
import kotlin.math.roundToInt

/** The colour themes Nexora20Theme knows, by their saved key. */
internal val APP_THEMES = listOf(
    "sapphire_glass", "ruby_glass", "tangerine_glass", "citrine_glass", "lime_glass", "emerald_glass",
    "turquoise_glass", "indigo_glass", "amethyst_glass", "rose_glass", "snow_glass", "onyx_glass",
)

/** Settings → App customization: app theme, boot volume and drawer order (kept on this device). */
@Composable
fun BdSettingsCustomizeSection(vm: AuthViewModel) {
    val theme by vm.currentTheme.collectAsState()
    val volume by vm.bootVolumePercent.collectAsState()
    val order by vm.bdDrawerOrder.collectAsState()
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("App theme", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            APP_THEMES.forEach { key ->
                FilterChip(selected = theme == key, onClick = { vm.updateTheme(key) },
                    label = { Text(key.substringBefore('_').replaceFirstChar { it.uppercase() }) })
            }
        }
        Text("Boot volume — $volume%", style = MaterialTheme.typography.titleSmall)
        Slider(value = volume.toFloat(), onValueChange = { vm.setBootVolumePercent(it.roundToInt()) }, valueRange = 0f..100f)
        Text("Drawer order", style = MaterialTheme.typography.titleSmall)
        order.forEachIndexed { i, id ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(BdDrawerDestinations.byId(id)?.label ?: id, Modifier.weight(1f))
                IconButton(onClick = { vm.saveBdDrawerOrder(order.moved(i, i - 1)) }, enabled = i > 0) {
                    Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Move up")
                }
                IconButton(onClick = { vm.saveBdDrawerOrder(order.moved(i, i + 1)) }, enabled = i < order.lastIndex) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Move down")
                }
            }
        }
        TextButton(onClick = { vm.resetBdDrawerOrder() }) { Text("Reset drawer order") }
    }
}

private fun List<String>.moved(from: Int, to: Int): List<String> =
    toMutableList().apply { add(to, removeAt(from)) }

/** Settings → My profile: deletes the signed-in account after its password; success signs out. */
@Composable
fun DeleteMyAccountRow(vm: AuthViewModel) {
    val state by vm.deleteAccountState.collectAsState()
    var password by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Delete my account", style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(password, { password = it; vm.resetDeleteAccountState() },
            label = { Text("Password to confirm") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
        Button(onClick = { vm.deleteMyAccount(password) {} },
            enabled = password.isNotBlank() && state !is DeleteAccountState.Loading) { Text("Delete my account for good") }
        (state as? DeleteAccountState.Error)?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
    }
}
