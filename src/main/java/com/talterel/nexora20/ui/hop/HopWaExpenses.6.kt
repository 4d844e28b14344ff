package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

/**
 * Shows this screenshot next to each possibly matching record, so the user can compare them field
 * by field.
 */
@Composable
private fun CompareCard(me: JsonObject?, others: List<JsonObject>) {
    // One side of the comparison: a titled card with the expense's details.
    @Composable
    fun side(title: String, o: JsonObject, modifier: Modifier) {
        Surface(
            modifier = modifier,
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 1.dp
        ) {
            Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp)
            ) {
                Text(
                    title,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary
                )
                Text(rs(o.num("amount")), fontWeight = FontWeight.SemiBold)
                // Blank entries are dropped below. UTR is the exception: a blank UTR still prints
                // "No UTR", so its absence stays visible. Trimming the date/time pair removes the
                // stray space when only one of them is set.
                listOf(
                    o.str("party"),
                    "${o.str("date")} ${o.str("time")}".trim(),
                    if (o.str("paid_by").isNotBlank()) o.str("paid_by") else o.str("app"),
                    if (o.str("from_acct").isNotBlank()) "From \u2026${o.str("from_acct")}" else "",
                    if (o.str("utr").isNotBlank()) "UTR ${o.str("utr")}" else "No UTR",
                    o.str("note"),
                    o.str("number")
                ).forEach { s ->
                    if (s.isNotBlank()) {
                        Text(s, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }

    // Builds one row per other record and repeats this screenshot's card on each row. An empty
    // others list renders nothing, not even this screenshot's card.
    others.forEach { o ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // When me is null, the other record's card takes the whole row width, because it is
            // then the only weighted child.
            if (me != null) side("This screenshot", me, Modifier.weight(1f))
            val source = o.str("source")
            // The source value "books" gets a fixed label. Any other source is shown with its
            // first letter capitalised, and an empty source gives an empty title.
            val title = if (source == "books") "Already in the books" else source.replaceFirstChar { it.uppercase() }
            side(title, o, Modifier.weight(1f))
        }
    }
}

@Composable
private fun HowTo() {
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.07f),
        content = {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    "How to use",
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary
                )
                listOf(
                    "1) Copy the payment screenshot from your phone (chat, gallery, screenshot folder) \u2014 it lands on this computer's gallery folder (OneDrive \u2192 Pictures \u2192 Screenshots).",
                    "2) Come back here and click \u201CScan + improve\u201D. We recognise + sync the new screenshot, read it with AI, and de-dupe against already-pending staged drafts.",
                    "3) Nothing turns into an Expense / Income / Invoice automatically. Each parsed screenshot STAYS here in \u201Clatest\u201D mode showing the raw reading (amount, party, UTR, etc.) so you can read its details.",
                    "4) Click \u201CParse\u201D on a row to AI-find a duplicate book entry to link to it (optional).",
                    "5) Click \u201CDone\u201D / \u201CSplit\u201D to submit a row. Prefilled:",
                    "      Income when the screenshot is a CREDIT (money came in or refund).",
                    "      Expense / Inventory purchase copying FROM-account + UTR when it's a DEBIT (money went out).",
                    "   You can switch to Split (multiple categories / buckets) or edit each field before confirming.",
                    "6) On Split, add MULTIPLE buckets \u2014 Sales financed by loan, Given as advance loan, Expense + separately Owner invoices, etc. Each bucket \u2192 its own Sales (loan received) row or its own purchase row with the right category bucket.",
                    "7) The staged draft persists on the server so you can refresh the page mid-session and still see the queue, finish others, and then come back."
                ).forEach { line ->
                    Text(line, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}

private fun hopWaExpensesEditSubmit(
    d: JsonObject,
    editState: MutableState<JsonObject?>,
    scope: kotlinx.coroutines.CoroutineScope,
    errState: MutableState<String>,
    token: () -> String,
    rvState: MutableState<JsonObject?>,
    body: Map<String, Any>
) {
    // Clears the edit dialog state before sending, so the dialog closes whatever the request's
    // outcome.
    editState.value = null
    // The id is read as a number and truncated to Int, so a fractional id loses its decimals.
    send(scope, errState, token, rvState, d.num("id").toInt(), body)
}

private fun hopWaExpensesEditDismiss(editState: MutableState<JsonObject?>) {
    editState.value = null
}

private fun hopWaExpensesSplitSubmit(
    d: JsonObject,
    splitState: MutableState<JsonObject?>,
    scope: kotlinx.coroutines.CoroutineScope,
    errState: MutableState<String>,
    token: () -> String,
    rvState: MutableState<JsonObject?>,
    parts: List<Map<String, Any?>>
) {
    splitState.value = null
    // The split parts are sent under the single key "parts" for the same row id.
    send(scope, errState, token, rvState, d.num("id").toInt(), mapOf("parts" to parts))
}

private fun hopWaExpensesSplitDismiss(splitState: MutableState<JsonObject?>) {
    splitState.value = null
}
