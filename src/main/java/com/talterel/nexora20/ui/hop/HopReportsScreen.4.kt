package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonElement
import java.text.NumberFormat

// Internal ids and type codes that are never shown as report values.
private val HIDDEN = setOf(
    "id", "txn_id", "party_id", "product_id", "party_type",
    "txn_type", "source_txn_id", "kind")

@Composable
fun HopReportBody(
    data: JsonElement, inr: NumberFormat,
    onOpenDoc: ((Long) -> Unit)? = null,
    onOpenParty: ((partyKey: String, title: String) -> Unit)? = null,
    onOpenItem: ((itemId: Long, title: String) -> Unit)? = null,
    onOpenAccount: ((account: String) -> Unit)? = null,
    reportTitle: String = "Report",
) {
    // Anything but a JSON object renders nothing.
    if (!data.isJsonObject) return
    val obj = data.asJsonObject
    // Scalar headline values for the summary card; internal ids and the
    // date scope (from_date / to_date / as_of) are left out.
    val scalars = obj.entrySet().filter { (k, h) ->
        h.isJsonPrimitive && k !in HIDDEN && k !in setOf("from_date", "to_date", "as_of")
    }

    // alerts[] objects are shown inside the summary card
    val alerts = obj.get("alerts")
        ?.takeIf { it.isJsonArray }?.asJsonArray
        ?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
        ?: emptyList()

    // "warning" is dropped only when at least one alert object exists. Otherwise it stays a
    // summary line.
    val shown = scalars.filterNot { (k, h) ->
        k == "warning" && alerts.isNotEmpty() } // the alerts already cover the warning

    if (shown.isNotEmpty() || alerts.isNotEmpty()) {
        RepSummaryCard({
            shown.forEach { (k, h) ->
                val p = h.asJsonPrimitive
                // Numbers go through inr as doubles. Strings and booleans are shown as their text.
                Text(label(k) + ": " + (if (p.isNumber) inr.format(p.asDouble) else p.asString))
            }
        }, alerts, reportTitle)
    }
    // Entries render in the object's own order. Plain scalars match no branch here, so they appear
    // only in the summary card.
    obj.entrySet().forEach { (key, el) ->
        when {
            // This is checked before the generic array branch, so an "errors" array never reaches
            // ReportListSection.
            key == "errors" && el.isJsonArray -> {              // GSTR-1 fix-before-file list
                val errs = el.asJsonArray
                Text(if (errs.size() == 0) "✓ No GSTR-1 errors"
                     else "⚠ GSTR-1 errors (${errs.size()}) — fix before you file",
                    modifier = Modifier.padding(top = 6.dp),
                    color = Color(if (errs.size() == 0) 0xFF047857 else 0xFFB91C1C),
                    fontWeight = FontWeight.Bold,
                )
                // Only the first 100 errors get a card, while the header above still counts them
                // all.
                errs.take(100).forEach { e ->
                    val it = e.asJsonObject
                    // The card is only clickable when it has an id and there
                    // is a destination to open it in.
                    val openId = it.get("id")?.takeIf { !it.isJsonNull }?.asLong
                    val rowMod = if (openId != null && onOpenDoc != null)
                        Modifier.clickable { onOpenDoc(openId) } else Modifier
                    Surface(Modifier.fillMaxWidth().padding(vertical = 3.dp).then(rowMod),
                        shape = RoundedCornerShape(10.dp),
                        color = Color(0xFFFEF2F2)) {
                        // Nested arrays or objects inside an error are printed as raw JSON text.
                        Text(
                            it.entrySet().joinToString("\n") { (k, v) ->
                                label(k) + ": " + (if (v.isJsonPrimitive) v.asString else v.toString())
                            },
                            modifier = Modifier.padding(10.dp),
                        )
                    }
                }
            }
            // This matches whatever type "alerts" has, so it never falls through to the array or
            // object branches.
            key == "alerts" -> {} // rendered inside the summary card above
            el.isJsonArray -> ReportListSection(key, el.asJsonArray, inr, onOpenDoc, onOpenParty, onOpenItem, onOpenAccount)
            el.isJsonObject -> {                               // singular sub-object, eg totals{}
                RepSectionHeader(label(key))
                RowCard(el.asJsonObject, inr, null, highlight = key == "totals")
            }
        }
    }
}
