package com.talterel.nexora20.ui.hop

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

// ── Service reminders ─────────────────────────────────────────────────────────
// One card per due service reminder: who, what, when it was sold and when the
// service is due, plus buttons to remind by WhatsApp or SMS or mark it done.

@Composable
private fun ServiceReminderCard(
    it: JsonObject,
    scheme: ColorScheme,
    ctx: Context,
    mark: (line: String, action: String, ok: String) -> Unit,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(it.t("party"), fontWeight = FontWeight.SemiBold)
        Text(it.t("item"), style = MaterialTheme.typography.bodyMedium)
        // A missing "days" field counts as 0, so no late suffix is shown; -1 reads " · 1 day late"
        // and -3 reads " · 3 days late".
        val days = it.get("days")?.asInt ?: 0
        val sold = fd(it.t("sold_on"))
        val due = fd(it.t("due_date"))
        // Negative days means the service is overdue.
        val late = if (days < 0) " \u00b7 ${-days} day${if (days == -1) "" else "s"} late" else ""
        Text(
            "Sold $sold \u00b7 service due $due$late",
            color = scheme.onSurface.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall,
        )
        // A blank "last_reminded" hides this line; otherwise only its first ten characters are
        // passed to fd.
        it.t("last_reminded").takeIf { s -> s.isNotBlank() }?.let { last ->
            Text(
                "Reminded ${fd(last.take(10))}",
                color = scheme.onSurface.copy(alpha = 0.55f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Pill("WhatsApp", Color(0xFFDCFCE7), Color(0xFF166534)) {
                runCatching {
                    // runCatching swallows a failed launch, such as no app for the link or a bad
                    // URL, and the reminder is still marked after it.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.t("whatsapp_url"))))
                }
                // mark gets the line id, an action key and the confirmation text to show.
                mark(it.t("line_id"), "whatsapp", "Noted \u2014 service reminder sent")
            }
            Pill("SMS", Color(0xFFFEF3C7), Color(0xFF92400E)) {
                openSms(ctx, it.t("phone"), it.t("text"))
                mark(it.t("line_id"), "whatsapp", "Noted \u2014 service reminder sent by SMS")
            }
            Pill("Done", Color(0xFFE0E7FF), Color(0xFF3730A3)) {
                mark(it.t("line_id"), "done", "Service done \u2014 next one counted from today")
            }
        }
    }
}

// Bumps the reload counter so the list is fetched again, and clears the status message.
private fun reloadReminders(reload: MutableState<Int>, msg: MutableState<String?>) {
    reload.value = reload.value + 1
    msg.value = null
}
