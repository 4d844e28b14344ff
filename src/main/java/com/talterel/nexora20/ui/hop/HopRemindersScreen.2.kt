package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

// Collapsible "How reminders work" help section; always expanded while the list is empty.
@Composable
private fun HowRemindersSection(
    empty: Boolean,
    d: JsonObject,
    howOpen: MutableState<Boolean>,
    cs: ColorScheme
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A tap flips howOpen even while the list is empty, with no visible change until items
        // appear.
        Row(
            Modifier.fillMaxWidth().clickable { howOpen.value = !howOpen.value },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("How reminders work", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // The arrow uses the same open-or-empty test as the early return below; change both
            // together or the arrow will not match what is shown.
            Text(if (howOpen.value || empty) "▲" else "▼", color = cs.onSurface.copy(alpha = 0.55f))
        }
        // When collapsed and the list is not empty, stop after the header. An empty list ignores
        // howOpen, so the steps always show.
        if (!howOpen.value && !empty) return@Column
        val soon = d.t("soon_days")
        // A missing key, zero or a negative value gives the "due on the bill date" wording; 15
        // gives "due 15 days after the bill date".
        val defDays = d.get("default_due_days")?.asInt ?: 0
        listOf(
            "1. Every sale invoice not fully paid comes here by itself — nothing to type.",
            "2. Its due date = the bill's payment terms (the Terms on the bill or the party's " +
                "credit days)" +
                if (defDays > 0) "; a bill with none is due $defDays days after the bill date."
                else "; a bill with none is due on the bill date.",
            "3. It shows when it is overdue, due today, or due in the next $soon days " +
                "(Settings → Reminders).",
            "4. Tap WhatsApp, SMS or Email on a bill — the message (bill, amount, pay link) is " +
                "your own from Settings → Sharing.",
            "5. A payment saved against the bill takes it off this list.",
            "6. Service tab: items with \"Service every (days)\" that you sold — AMC / filter " +
                "change reminders."
        ).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
