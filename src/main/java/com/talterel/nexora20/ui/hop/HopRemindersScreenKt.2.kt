package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope

/** Draws one reminder card: its party, balance, due line and action buttons. */
@Composable
private fun ReminderCard(
    it: JsonObject,
    ctx: Context,
    scope: CoroutineScope,
    token: String,
    inr: NumberFormat,
    scheme: ColorScheme,
    msgDelegate: MutableState<String?>,
    errDelegate: MutableState<String?>,
    reloadDelegate: MutableState<Int>
) {
    val party = it.t("party")
    // A missing balance falls back to 0.0, so the card shows a zero amount rather than failing.
    val balance = it.get("balance")?.asDouble ?: 0.0
    // A missing days value falls back to 0, which means no overdue label is shown.
    val days = it.get("days")?.asInt ?: 0
    val number = it.t("number")
    val dueDate = it.t("due_date")
    val lastReminded = it.t("last_reminded")
    // Only a negative days value means overdue: -1 gives " · 1 day late" and -3 gives " · 3 days
    // late". Zero or positive days adds nothing to the due line.
    val overdueLabel = when {
        days < 0 -> " · ${-days} day${if (days == -1) "" else "s"} late"
        else -> ""
    }

    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the party name take the leftover width, which keeps the balance at
            // the row's right edge.
            Text(
                text = party,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = inr.format(balance),
                fontWeight = FontWeight.Bold
            )
        }
        Text(
            text = "${number} · due ${fd(dueDate)}$overdueLabel",
            style = MaterialTheme.typography.bodySmall,
            color = scheme.onSurface.copy(alpha = 0.7f)
        )
        if (lastReminded.isNotBlank()) {
            Text(
                text = "Last reminded ${fd(lastReminded.take(10))}",
                style = MaterialTheme.typography.labelSmall,
                color = scheme.onSurface.copy(alpha = 0.55f)
            )
        }
        // Action row of pill buttons; the email one is shown only when the party has an email.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                onClick = {
                    onWhatsAppReminderClick(this, it, ctx, scope, token, msgDelegate, errDelegate, reloadDelegate)
                },
                shape = RoundedCornerShape(50),
                color = Color(0xFFDCFCE7)
            ) {
                Text("WhatsApp", Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
            }
            Surface(
                onClick = {
                    onEditReminderClick(ctx, it, scope, token, msgDelegate, errDelegate, reloadDelegate)
                },
                shape = RoundedCornerShape(50),
                color = Color(0xFFFEF3C7)
            ) {
                Text("Edit", Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
            }
            if (it.t("email").isNotBlank()) {
                Surface(
                    onClick = {
                        onEmailReminderClick(it, scope, token, msgDelegate, errDelegate, reloadDelegate)
                    },
                    shape = RoundedCornerShape(50),
                    color = Color(0xFFDBEAFE)
                ) {
                    Text("Email", Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
                }
            }
        }
    }
}
