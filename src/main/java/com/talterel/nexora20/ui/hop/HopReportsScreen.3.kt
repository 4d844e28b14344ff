package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.NumberFormat

private val HIDDEN = setOf(
    "id", "txn_id", "party_id", "product_id", "party_type",
    "txn_type", "source_txn_id", "kind",
)
private val TITLE_KEYS = listOf("party", "item", "category", "account", "group", "name", "head", "number", "hsn", "type", "date")
// ISO dates (yyyy-mm-dd) are shown as dd-mm-yyyy
private val ISO_DAY = "(\\d{4})-(\\d{2})-(\\d{2})".toRegex()
internal fun reportDay(s: String): String {
    // Only a whole yyyy-mm-dd string is converted, so a value with a time part stays as it is.
    val m = ISO_DAY.matchEntire(s.trim()) ?: return s
    val (y, mo, d) = m.destructured
    return "$d-$mo-$y"
}
// two-decimal money for the reports; whole amounts are shown without decimals
internal fun inrMoney(d: Double, inr: NumberFormat): String {
    // Amounts within half a paisa of a whole number count as whole, so 12.004 prints as "12" and
    // 12.006 as "12.01".
    val whole = kotlin.math.abs(d - Math.rint(d)) < 0.005
    // The clone leaves the caller's shared formatter's digit settings untouched.
    val f = (inr.clone() as NumberFormat).apply {
        minimumFractionDigits = if (whole) 0 else 2
        maximumFractionDigits = if (whole) 0 else 2
    }
    return f.format(d)
}

private fun fmt(k: String, v: JsonElement, inr: NumberFormat): String = when {
    v.isJsonNull -> "—"
    v.isJsonPrimitive && v.asJsonPrimitive.isString && ISO_DAY.matches(v.asString.trim()) -> reportDay(v.asString)
    // Percent keys are checked before the money branch, so they never get a rupee sign.
    v.isJsonPrimitive && v.asJsonPrimitive.isNumber && (k == "pct" || k.endsWith("_pct")) -> inrMoney(v.asDouble, inr) + " %"
    v.isJsonPrimitive && v.asJsonPrimitive.isNumber && k !in NOT_MONEY -> "₹ " + inrMoney(v.asDouble, inr)
    // Numbers whose key is in NOT_MONEY print without the rupee sign.
    v.isJsonPrimitive && v.asJsonPrimitive.isNumber -> inrMoney(v.asDouble, inr)
    v.isJsonPrimitive && v.asJsonPrimitive.isBoolean -> if (v.asBoolean) "Yes" else "No"
    v.isJsonPrimitive -> v.asString
    else -> ""
}

// Every report row is rendered as a labelled card, driven by the row's own keys.
// A report row carries enough identity to drill into it: a document row names itself with the
// txn id (`id`/`txn_id`); a party line with `party_id`+`party_type`; an item row with `item`+`id`;
// anything else by account or name. Rows that carry no jump data are not tappable.
@Composable
private fun RowCard(
    obj: JsonObject, inr: NumberFormat,
    onOpenDoc: ((Long) -> Unit)?, onOpenParty: ((String, String) -> Unit)? = null,
    onOpenItem: ((Long, String) -> Unit)? = null,   // (item id, name)
    onOpenAccount: ((String) -> Unit)? = null,
    strongFirst: Boolean = false,
) {
    // TITLE_KEYS is in priority order, and the first non-blank one becomes the card title.
    val title = TITLE_KEYS.firstOrNull { obj.has(it) && obj.get(it).isJsonPrimitive && obj.get(it).asString.isNotBlank() }
    val isDoc = obj.has("txn_type") || obj.has("txn_id") || (obj.has("number") && obj.has("date"))
    // "id" is preferred over "txn_id" when both are present.
    val docId = if (isDoc) obj.get("id")?.takeIf { it.isJsonPrimitive }?.asLong
        ?: obj.get("txn_id")?.takeIf { it.isJsonPrimitive }?.asLong else null
    val pid = obj.get("party_id")?.takeIf { it.isJsonPrimitive }?.asString
    val ptype = obj.get("party_type")?.takeIf { it.isJsonPrimitive }?.asString
    // one callback per row, built from the row's own data
    val click: (() -> Unit)? = when {
        // The first match wins: a document id beats party data, which beats an item, which beats
        // an account.
        docId != null && onOpenDoc != null -> remember(onOpenDoc, docId) { { onOpenDoc(docId) } }
        pid != null && ptype in setOf("customer", "vendor") && onOpenParty != null ->
            remember(onOpenParty, ptype, pid, obj) { { onOpenParty(ptype!!, pid) } }
        // stock-movement rows open the item
        onOpenItem != null && obj.has("item") && obj.get("id")?.isJsonPrimitive == true ->
            remember(obj, onOpenItem) {
                { onOpenItem(obj.get("id").asLong, obj.get("item")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()) }
            }
        // "account" is used before "name".
        onOpenAccount != null &&
            (obj.get("account") ?: obj.get("name"))?.isJsonPrimitive == true ->
            remember(onOpenAccount, obj) { { onOpenAccount((obj.get("account") ?: obj.get("name")).asString) } }
        else -> null
    }
    // The title key and HIDDEN ids are dropped here, and so are nested objects and arrays.
    val fields = obj.entrySet().filter { (k, v) ->
        k != title && k !in HIDDEN && v.isJsonPrimitive && v.asString.isNotBlank()
    }
    RepTable(
        fields.map { (k, v) -> label(k) to fmt(k, v, inr) },
        title = title?.let { reportDay(obj.get(it).asString) },
        strongFirst = strongFirst,
        // an unbalanced ledger row gets its "balanced" value tinted red
        tintValueAt = fields.mapIndexedNotNull { i, (k, v) ->
            if (k == "balanced" && v.isJsonPrimitive && v.asJsonPrimitive.isBoolean && !v.asBoolean)
                // The index follows the position in fields, which is the order of the pairs handed
                // to RepTable.
                i to Color(0xFFDC2626) else null
        }.toMap(),
        onClick = click,
    )
}
