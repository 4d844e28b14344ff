package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph

/** The help sheet's last row: a way to tell us this screen's guide did not help. */
@Composable
fun HopHelpFeedbackRow(screenKey: String, onFeedback: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Guide for \"$screenKey\" not enough?", style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f))
        TextButton(onClick = onFeedback) { Text("Give feedback") }
    }
}

/** The floating note button of a full-screen page: opens the quick note form. */
@Composable
fun HopQuickNoteFab(modifier: Modifier, show: Boolean) {
    if (!show) return
    Surface(modifier.padding(16.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer,
        shadowElevation = 4.dp) {
        HopNoteMiniButton()
    }
}

/**
 * The latest business brief delivered to this login (`/api/v1/ask-nexora/brief`), as a card on
 * the home page; nothing shows while there is none.
 */
@Composable
fun HopBriefHomeCard() {
    val ctx = LocalContext.current
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
    var brief by remember { mutableStateOf<JsonObject?>(null) }
    var more by remember { mutableStateOf(false) }
    LaunchedEffect(token) {
        runCatching { HopJsonApi.get(token, "/api/v1/ask-nexora/brief").asJsonObject }
            .onSuccess { brief = it.get("delivered")?.takeIf { d -> d.isJsonObject }?.asJsonObject }
    }
    val b = brief ?: return
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color(0xFFF8FAFC),
        border = BorderStroke(1.dp, Color(0xFFE2E8F0))) {
        Column(Modifier.padding(14.dp)) {
            Text(ws(b, "title").ifBlank { "Your brief" }, color = WK_INK, fontWeight = FontWeight.Bold)
            Text(ws(b, "text"), color = WK_MUTED, fontSize = 13.sp)
            TextButton(onClick = { more = !more }) { Text(if (more) "Close questions and e-mails" else "Questions and e-mails") }
            if (more) HopBriefMore()
        }
    }
}
