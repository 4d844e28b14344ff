/*
 * Renders the guard inbox from state holders owned by the caller, so every change to tab, note,
 * busy flag, error or data recomposes this screen. The tab row and the daily-note button are the
 * only writers here: tab buttons set tab.value, and the note button sets noteBusy and note from a
 * coroutine in the given scope. The issue area then picks one of four outcomes from error.value
 * and data.value: error text, a spinner, an empty-state message, or one bordered card per issue.
 */
package com.talterel.nexora20.ui.guard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talterel.nexora20.ui.hop.HopNoteMiniButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the guard inbox: header with title and close button, tab buttons,
// the daily note (open tab only), the error and loading states, and the issue list.
@Composable
private fun GuardInboxContent(
    business: String,
    onClose: () -> Unit,
    tab: MutableState<String>,
    scope: CoroutineScope,
    token: String,
    note: MutableState<String?>,
    noteBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    data: MutableState<GuardIssues?>,
    explained: SnapshotStateMap<String, Boolean>,
    returnKey: String,
    reload: MutableState<Int>
) {
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("🛡 NEXORA Guard", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // The extra button appears only when business is exactly "hop"; any other value leaves
            // just the title and close button.
            if (business == "hop") {
                HopNoteMiniButton()
            }
            TextButton(onClick = onClose) {}
        }
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Each pair is a tab key and its label. The key is what gets stored in and compared
            // against tab.value, while the label is only displayed. The selected tab is drawn as a
            // filled Button with a no-op click, so pressing it again writes nothing.
            listOf("open" to "Open", "resolved" to "Fixed", "dismissed" to "Dismissed").forEach { (k, l) ->
                if (tab.value == k) Button(onClick = {}) { Text(l) }
                else OutlinedButton(onClick = { tab.value = k }) { Text(l) }
            }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("AI keeps checking your data. Problems move to \"Fixed\" by themselves once corrected.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f), style = MaterialTheme.typography.bodySmall)

            // The daily-note control exists only on the open tab. Switching tabs hides it without
            // clearing note.value.
            if (tab.value == "open") {
                // A null note means it has not been fetched or the last fetch failed. Once a note
                // is stored, the button is replaced by the note card for as long as the holder
                // keeps it.
                if (note.value == null)
                    OutlinedButton(
                        onClick = {
                            noteBusy.value = true
                            scope.launch {
                                // A failed fetch is swallowed and not copied into error.value, so
                                // note stays null and the button reappears for another try.
                                try {
                                    note.value = ApiClient.auraApi.getDailyNote(token, business).note
                                } catch (e: Exception) {
                                } finally {
                                    // Clearing the busy flag in finally re-enables the button
                                    // after both success and failure.
                                    noteBusy.value = false
                                }
                            }
                        },
                        enabled = !noteBusy.value
                    ) {
                        Text(if (noteBusy.value) "Pulling your day together…" else "📝 Today’s Daily Note")
                    }
                else Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFF7C3AED).copy(alpha = 0.10f)) {
                    // This branch runs only when note.value is non-null, so the empty fallback
                    // just satisfies the nullable type.
                    Text(note.value ?: "", Modifier.padding(14.dp), style = MaterialTheme.typography.bodyMedium, lineHeight = 20.sp)
                }
            }

            if (error.value != null) Text(error.value ?: "", color = MaterialTheme.colorScheme.error)
            val d = data.value
            // The spinner needs both data and error to be null. For example, when data is null and
            // an error is set, only the error text is shown.
            if (d == null && error.value == null) Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.height(20.dp).width(20.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)); Text("Checking…")
            }
            else if (d != null && d.issues.isEmpty())
                // An empty list reads as "all clear" only on the open tab; the Fixed and Dismissed
                // tabs show a neutral message.
                Text(if (tab.value == "open") "✅ All clear — nothing needs your attention." else "Nothing here.",
                    color = Color(0xFF16A34A), fontWeight = FontWeight.SemiBold)
            else d?.issues?.forEach { issue ->
                Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, sevColor(issue.severity).copy(alpha = 0.5f))) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    }
                }
            }
        }
    }
}
