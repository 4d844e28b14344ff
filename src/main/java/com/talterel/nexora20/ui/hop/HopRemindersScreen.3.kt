package com.talterel.nexora20.ui.hop

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ReminderList(items: List<JsonObject>, ctx: Context, token: String,
    msg: MutableState<String?>, err: MutableState<String?>,
    reload: MutableState<Int>, scope: CoroutineScope) {
    // Refresh: bump the reload counter and clear the status message.
    TextButton(onClick = {
        reload.value = reload.value + 1
        msg.value = null }) { Text("Refresh") }
    // One row of actions per reminder; an empty list shows only the Refresh button.
    items.forEach {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Pill("WhatsApp Open", BrandOrange, Color.White) {
                // If no app can open the link, the failure is swallowed, so the post below still
                // records the reminder as sent.
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.t("whatsapp_url")))) }
                post(scope, token, msg, err, reload, "/api/v1/hop/reminders/${it.t("id")}/whatsapp") { "Noted — reminder sent on WhatsApp" } }
            Pill("Send SMS", Color(0xFF16A34A), Color.White) {
                openSms(ctx, it.t("phone"), it.t("text"))
                post(scope, token, msg, err, reload, "/api/v1/hop/reminders/${it.t("id")}/whatsapp") { "Noted — reminder sent by SMS" } }
            Pill("Send Email", BrandPink, Color.White) {
                // Sending happens through the request alone, with no local app opened; the status
                // text comes from the response's "sent_to" field.
                post(scope, token, msg, err, reload, "/api/v1/hop/reminders/${it.t("id")}/email") { r -> "Emailed ${r.t("sent_to")}" } }
        }
    }
}

/** Pill-shaped action button. */
@Composable
private fun Pill(label: String, bg: Color, fg: Color, onClick: () -> Unit) {
    // RoundedCornerShape(50) is a percentage, so the corners take half the height and the ends
    // come out fully round.
    Surface(onClick = onClick, shape = RoundedCornerShape(50), color = bg) {
        Text(label, color = fg, fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
    }
}
