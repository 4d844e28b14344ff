package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val FC_INK = Color(0xFF0F172A)
private val FC_GOLD = Color(0xFFF59E0B)

internal fun setExplain(explain: MutableState<JsonObject?>, v: JsonObject?) {
    explain.value = v
}

internal fun setExplaining(explaining: MutableState<Boolean>, v: Boolean) {
    explaining.value = v
}

internal fun setExplainErr(explainErr: MutableState<String?>, v: String?) {
    explainErr.value = v
}

@Composable
private fun RowScope.ExplainButtonContent(
    explaining: Boolean,
) {
    // The spinner replaces the icon while a request runs; the label stays in both states.
    if (explaining) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
    else Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(16.dp), tint = FC_GOLD)
    Text("Explain", Modifier.padding(start = 6.dp), maxLines = 1)
}

@Composable
private fun ExplanationContent(e: JsonObject, explain: MutableState<JsonObject?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(16.dp), tint = FC_GOLD)
        Text(
            "Nexora AI",
            Modifier.padding(start = 6.dp).weight(1f),
            color = FC_INK,
            fontWeight = FontWeight.Bold,
        )
        // Hide discards the stored explanation by setting it to null rather than toggling a flag.
        TextButton(onClick = { explain.value = null }) { Text("Hide") }
    }
    Text(e.s("summary"), color = FC_INK, fontSize = 14.sp)
    (e.get("tips") as? JsonArray)?.forEach {
        Text("• ${it.asString}", color = FC_INK, fontSize = 13.sp)
    }
}

internal fun startExplain(
    scope: CoroutineScope,
    explaining: MutableState<Boolean>,
    explainErr: MutableState<String?>,
    token: String,
    explain: MutableState<JsonObject?>,
) {
    // The flag is raised and any old error cleared before the coroutine starts, so the spinner
    // appears at once and a stale error is not shown beside the new request.
    explaining.value = true
    explainErr.value = null
    scope.launch { requestExplanation(token, explain, explainErr, explaining) }
}

@Composable
internal fun TabLabel(t: String) = Text(t)

internal fun selectTab(t: String, tab: MutableState<String>) {
    tab.value = t
}
