package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonElement
import kotlinx.coroutines.CoroutineScope

/** Card body of each repeat bill row in [HopRepeatBillsScreen]. */
@Composable
internal fun ColumnScope.RepeatBillRowContent(
    r: JsonElement,
    active: Boolean,
    scope: CoroutineScope,
    tok: String,
    ctx: Context,
    reload: MutableState<Int>,
    edit: MutableState<JsonElement?>,
    stop: MutableState<JsonElement?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight lets the text take the leftover width, keeping the status label visible.
        Column(Modifier.weight(1f)) {
            Text(
                "${s(r, "type")} · ${s(r, "party")}",
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                "From bill ${s(r, "template_number")} · ${moneyX(n(r, "amount"))}",
                fontSize = 13.sp, color = X_MUTED
            )
        }
        Text(
            if (active) "On" else "Paused",
            color = if (active) X_GREEN else X_AMBER,
            fontWeight = FontWeight.Bold, fontSize = 13.sp
        )
    }
    // Drops any fractional part, so an interval sent as "2.0" shows as "2"; "made_count" below is
    // trimmed the same way.
    val n = s(r, "interval_n").substringBefore(".")
    val nLabel = if (n == "1") "" else "$n "
    val unit2 = s(r, "every")
    // With an interval of 1 both the number and the plural "s" are left out, giving "Every month"
    // rather than "Every 1 months"; "3" gives "Every 3 months".
    val unitLabel = if (n == "1") "" else "s"
    // A blank end date becomes null so the "till" part is omitted.
    val end = s(r, "end_date").ifBlank { null }
    Text(
        "Every $nLabel$unit2$unitLabel · next ${dmyX(s(r, "next_date"))}${
            if (end != null) " · till ${dmyX(end)}" else ""
        } · made ${s(r, "made_count").substringBefore(".")}",
        fontSize = 13.sp
    )
    if (s(r, "last_error").isNotBlank()) Text(
        "Last try: ${s(r, "last_error")}",
        fontSize = 12.sp, color = X_RED
    )
    if (b(r, "template_missing")) Text(
        "The first bill was deleted — stop this repeat.",
        fontSize = 12.sp, color = X_RED
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        OutlinedButton(
            onClick = HopRepeatBillToggleClick(scope, tok, r, active, ctx, reload)
        ) { Text(if (active) "Pause" else "Resume") }
        // Edit and Stop just record this row; nothing changes here.
        OutlinedButton(onClick = { edit.value = r }) { Text("Edit") }
        TextButton(onClick = { stop.value = r }) { Text("Stop") }
    }
}
