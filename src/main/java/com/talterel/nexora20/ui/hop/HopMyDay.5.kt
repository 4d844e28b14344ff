package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

// ── Brand palette ────────────────────────────────────────────────────
private val MD_NAVY = Color(0xFF0F1E4A)
private val MD_INK = Color(0xFF0F172A)
private val MD_MUTED = Color(0xFF64748B)

@Composable
private fun HopPersonalizeDialog(tok: String, onClose: () -> Unit, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    val pState = remember { mutableStateOf<JsonObject?>(null) }
    val msgState = remember { mutableStateOf<String?>(null) }
    // Keyed on pState.value, so the load runs again whenever the state goes back to null. If
    // loadPrefs returns null the state stays null and the spinner remains, because the key has not
    // changed.
    LaunchedEffect(pState.value) {
        if (pState.value == null) loadPrefs(tok)?.let { pState.value = it }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) { Text("Done", color = MD_NAVY) }
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val prefs = pState.value
                if (prefs == null) {
                    // Prefs still loading
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    PrefRow(
                        "Learn my screens (For you)",
                        "Home shows the screens and questions you use most, by time of day.",
                        prefs.get("personalize")?.asBoolean == true,
                    ) { hopPersonalizeDialogSave(tok, scope, onChanged, pState, msgState, mapOf("personalize" to it)) }
                    PrefRow(
                        "Morning brief on my phone",
                        "One line at 9 am: money to collect, low stock, things to check.",
                        prefs.get("brief_push")?.asBoolean == true,
                    ) { hopPersonalizeDialogSave(tok, scope, onChanged, pState, msgState, mapOf("brief_push" to it)) }
                    Text(
                        "Nexora AI language",
                        color = MD_INK, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // A missing ai_lang counts as "auto", so the Auto chip is selected.
                    val lang = prefs.get("ai_lang")?.asString ?: "auto"
                    // takeIf guards asString against a JSON null or object. A missing or
                    // non-primitive value becomes "", which the hint below shows as Hinglish; only
                    // "english" shows English.
                    val auto = prefs.get("auto_now")?.takeIf { it.isJsonPrimitive }
                        ?.asString ?: ""

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for ((v, label) in listOf(
                            "auto" to "Auto", "english" to "English",
                            "hinglish" to "Hinglish",
                        )) {
                            // An ai_lang outside these three values leaves no chip selected and
                            // shows the fixed-language hint.
                            val sel = lang == v
                            Surface(
                                onClick = {
                                    hopPersonalizeDialogSave(tok, scope, onChanged, pState, msgState, mapOf("ai_lang" to v))
                                },
                                shape = RoundedCornerShape(999.dp),
                                color = if (sel) MD_NAVY else Color(0xFFF1F5F9),
                            ) {
                                Text(
                                    label,
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                    color = if (sel) Color.White else MD_INK,
                                    fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                    Text(
                        if (lang == "auto")
                            "Auto follows how you ask Ask Nexora — now: " +
                            (if (auto == "english") "English" else "Hinglish") + "."
                        else
                            "Explain my day always answers in this language.",
                        color = MD_MUTED, fontSize = 12.sp,
                    )
                }

                // Outside the prefs branch, so a message still shows while prefs are loading.
                if (msgState.value != null) {
                    Text(msgState.value!!, color = MD_MUTED, fontSize = 12.sp)
                }
            }
        },
    )
}
