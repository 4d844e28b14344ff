package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

@Composable
fun ServiceReminders(token: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<JsonObject?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableStateOf(0) }
    // Keyed on the reload counter, so bumping reload.value refetches. Earlier data is not cleared,
    // so the old list stays visible while reloading.
    LaunchedEffect(reload.value) {
        err.value = null
        val out = runCatching { hopGetJson(token, "/api/v1/hop/reminders/service-status") }
        if (out.isSuccess) data.value = out.getOrThrow()
        if (out.isFailure) err.value = out.exceptionOrNull()?.message ?: "Failed to load"
    }
    // Posts the action for a service line; on success shows `ok` and reloads the list.
    fun mark(line: String, action: String, ok: String) {
        scope.launch {
            val o = runCatching {
                hopPostJson(token, "/api/v1/hop/reminders/service/$line/$action", JsonObject())
            }
            // Incrementing reload restarts the LaunchedEffect above, which refetches the list so
            // the marked line shows its new state.
            o.onSuccess { msg.value = ok; err.value = null; reload.value++ }
            // If the exception has no message, err becomes null and no error card is shown.
            o.onFailure { e -> err.value = e.message; msg.value = null }
        }
    }
    val s = data.value
    HopScreenScaffold(title = "Service reminders", hint = "Mark a service done to reset its clock.", onBack = onBack) {
        // The spinner shows only on first load with no error. After a failed reload, the earlier
        // data and the error card appear together.
        if (s == null && err.value == null) {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = HopColors.Cyan)
            }
        }
        err.value?.let { HopGlassCard { HopBodyText(it) } }
        msg.value?.let { HopGlassCard { HopBodyText(it) } }
        if (s != null) {
            // Without a "due" array, no cards are drawn.
            val rows = s.getAsJsonArray("due")
            rows?.forEach { el ->
                val o = el.asJsonObject
                val line = o.hopStr("line")
                val state = o.hopStr("state", "scheduled")
                // A value that isn't a whole number, such as "12.5", or a missing one shows as 0.
                val lastKm = o.hopNum("last_service_km").toIntOrNull() ?: 0
                val nextKm = o.hopNum("next_service_km").toIntOrNull() ?: 0
                HopGlassCard {
                    // For example, "OIL_CHANGE" becomes "Oil change".
                    Text(
                        line.replace("_", " ").lowercase().replaceFirstChar { c -> c.uppercase() },
                        color = HopColors.TextPrimary,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        Text("State:", color = HopColors.TextSecondary, style = MaterialTheme.typography.bodyMedium)
                        HopStatusChip(
                            label = state.replace("_", " "),
                            color = when (state) {
                                "overdue" -> HopColors.Warning
                                "no_clock_set" -> HopColors.TextSecondary
                                else -> HopColors.LimeBright
                            }
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    HopBodyText("Last serviced at ${lastKm}km · due ${nextKm}km")
                    Spacer(Modifier.height(8.dp))
                    HopPrimaryButton("Mark ${line.replace("_", " ").lowercase()} done") {
                        // The raw line value, underscores included, goes into the URL path and the
                        // success message.
                        mark(line, "done", "Marked $line done")
                    }
                }
            }
        }
    }
}
