package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.R
import kotlinx.coroutines.CoroutineScope
import java.text.NumberFormat
import java.util.Locale

// Reads a primitive field as text; missing or non-primitive fields give "".
private fun jsonString(o: JsonObject, k: String): String =
    o.get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

// Reads a primitive field as a number; missing or non-primitive fields give 0.0.
private fun jsonDouble(o: JsonObject, k: String): Double =
    o.get(k)?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0

// Formats an amount in rupees with Indian digit grouping and at most two decimals.
private fun formatMoney(v: Double): String {
    // Indian grouping with at most two decimals and no forced trailing zeros: 1234567.891 gives
    // "₹12,34,567.89" and 1200.0 gives "₹1,200".
    val format = NumberFormat.getNumberInstance(Locale("en", "IN"))
    format.maximumFractionDigits = 2
    return "₹" + format.format(v)
}

@Composable
private fun AskBillCardContent(
    number: String,
    b: JsonObject,
    accent: Color,
    muted: Color,
    onDark: Color,
    onOpen: (String) -> Unit,
    id: Long,
    token: String,
    note: MutableState<String?>,
    scope: CoroutineScope,
    ctx: Context,
    pdfPath: String,
    savedWord: String,
    busy: MutableState<Boolean>,
    pdfWord: String,
) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text(
            "🧾 $number · ${jsonString(b, "party")}",
            color = accent,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Blank fields are dropped so no stray separators appear; kind "Sale", empty date and
        // status "Paid" give "Sale · Paid".
        Text(
            listOf(jsonString(b, "kind"), jsonString(b, "date"), jsonString(b, "status"))
                .filter { it.isNotBlank() }.joinToString(" · "),
            color = muted, style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(6.dp))
        // A missing "lines" field shows no rows, and entries that are not objects are skipped.
        b.getAsJsonArray("lines")?.forEach { e ->
            if (e.isJsonObject) {
                val line = e.asJsonObject
                // A missing quantity reads as 0.0 and is shown as "0".
                val qty = jsonDouble(line, "qty")
                // Whole quantities are shown without a decimal part.
                val qtyText = if (qty % 1.0 == 0.0) qty.toLong().toString() else qty.toString()
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "${jsonString(line, "item")}  $qtyText ${jsonString(line, "unit")} × ${formatMoney(jsonDouble(line, "rate"))}",
                        modifier = Modifier.weight(1f).padding(end = 8.dp),
                        color = onDark, style = MaterialTheme.typography.bodySmall,
                    )
                    Text(formatMoney(jsonDouble(line, "amount")), color = onDark, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // A missing or non-primitive field counts as 0, so the "more" line is hidden.
        val more = b.get("more_lines")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
        if (more > 0) Text(stringResource(R.string.ask_bill_more, more), color = muted, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(6.dp))
        // Missing totals read as 0.0 and show as "₹0".
        Text(
            stringResource(
                R.string.ask_bill_totals,
                formatMoney(jsonDouble(b, "total")),
                formatMoney(jsonDouble(b, "paid")),
                formatMoney(jsonDouble(b, "due")),
            ),
            color = onDark, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall,
        )
        FlowRow(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The control gets the same note and busy state this card reads, so its updates show
            // here.
            AskBillSavePrintControl(
                onOpen = onOpen,
                billId = id, accent = accent, token = token, billNote = note,
                scope = scope, ctx = ctx,
                billNumber = number,
                existingPdfPath = pdfPath, savedLabel = savedWord, saving = busy,
                fileLabel = pdfWord,
            )
        }
        // The note line appears only while the note is non-null.
        note.value?.let { Text(it, modifier = Modifier.padding(top = 4.dp), color = muted, style = MaterialTheme.typography.labelMedium) }
    }
}
