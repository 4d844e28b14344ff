package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import kotlinx.coroutines.launch

private val MD_INK = Color(0xFF0F172A)
private val MD_MUTED = Color(0xFF64748B)

@Composable
private fun ActionRowInner(a: JsonObject, ctx: android.content.Context, scope: kotlinx.coroutines.CoroutineScope, tok: String) {
    // Local flag so "Reminded before" shows right after a tap, before the server's last_reminded
    // comes back; it resets when this row leaves composition.
    var noted by remember { mutableStateOf(false) }
    // The WhatsApp button only appears when the item carries a WhatsApp URL.
    androidx.compose.foundation.layout.Row(
        Modifier.padding(12.dp).heightIn(min = 44.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        // Weight lets the text take the leftover width while the button keeps its own size.
        androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
            Text(str(a, "party"), color = MD_INK, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(rupees(num(a, "amount")) + " · " + str(a, "why"), color = MD_MUTED, fontSize = 13.sp)
            if (str(a, "last_reminded").isNotBlank() || noted) {
                Text("Reminded before", color = androidx.compose.ui.graphics.Color(0xFF94A3B8), fontSize = 11.sp)
            }
        }
        val waUrl = str(a, "whatsapp_url")
        if (waUrl.isNotBlank()) {
            // The launch is wrapped so a missing handler for the URL does not crash; NEW_TASK lets
            // a non-Activity context start it. The reminder is still recorded if the launch fails,
            // and only when the item has txn_id.
            Surface(
                onClick = { runCatching { ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(waUrl)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    val tid = a.get("txn_id")?.asLong
                    if (tid != null) scope.launch { markReminded(tok, tid, noted) { noted = it } }
                },
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF16A34A),
            ) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Filled.Chat, null, tint = androidx.compose.ui.graphics.Color.White, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("WhatsApp", color = androidx.compose.ui.graphics.Color.White, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                }
            }
        }
    }
}

/** Top question labels for the hop surface; empty unless the user is a business, signed in, and the request succeeds. */
suspend fun hopTopQuestions(ctx: android.content.Context): List<String> {
    // Non-business users and signed-out users get an empty list without a network call.
    if (!HopEngage.isBusiness()) return emptyList()
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return emptyList()
    // Any failure, such as a network error or a response without a "questions" array, yields an
    // empty list instead of throwing.
    return runCatching {
        val top = arr(HopJsonApi.get(token, "/api/v1/hop/engage/for-you").asJsonObject, "questions")
        // Blank labels are dropped so no empty entries reach the surface.
        top.map { str(it, "label") }.filter { it.isNotBlank() }
    }.getOrElse { emptyList() }
}
