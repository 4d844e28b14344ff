package com.talterel.nexora20.ui.hop

import com.google.gson.JsonElement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.google.gson.JsonObject
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.unit.sp
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonArray
import com.talterel.nexora20.ui.theme.NxOutlinedField
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import kotlinx.coroutines.launch
import androidx.compose.ui.res.stringResource
import com.talterel.nexora20.R
import java.time.LocalDate
import androidx.compose.ui.text.TextStyle
import com.talterel.nexora20.ui.viewmodels.core.plainHttpReason
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.theme.NxSpace
import com.talterel.nexora20.ui.util.AlertDialog
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Report keys grouped by section: Accounts, Transactions, Parties, Items & stock, GST and Taxes. */
private val GROUPS: List<Pair<String, List<String>>> = listOf(
    "Accounts" to listOf("profit_loss", "balance_sheet", "trial_balance", "cash_flow", "loan_statement"),
    "Transactions" to listOf(
        "day_book", "all_transactions", "sale_report", "purchase_report", "expense_report", "other_income",
        "expense_items", "bill_profit", "discount_report", "sale_orders", "purchase_orders", "order_items"
    ),
    "Parties" to listOf(
        "party_statement", "outstanding", "sale_aging", "purchase_aging", "all_parties", "party_pl",
        "party_item", "group_sale", "group_purchase"
    ),
    "Items & stock" to listOf(
        "stock_summary", "stock_detail", "stock_by_category", "low_stock", "stock_movement", "item_report",
        "item_by_party", "item_pl", "item_category_pl", "category_report", "item_discount", "stock_transfer",
        "expiry", "item_serial"
    ),
    "GST" to listOf("gstr1", "gstr2", "gstr3b", "gstr9", "gst_report", "gst_rate", "hsn_sale", "hsn_purchase", "sac_report"),
    "Taxes" to listOf("tds_payable", "tds_receivable", "tcs_receivable", "form_27eq")
)

/**
 * Lookups are exact, case-sensitive matches, so keys here must be spelled as in GROUPS.
 */
private val NEEDS_PARTY = setOf("party_statement", "party_item")
private val NEEDS_ITEM = setOf("stock_movement")
private val AS_OF = setOf("trial_balance", "balance_sheet", "outstanding", "sale_aging", "purchase_aging")
// Fixed order of statement summary keys.
private val STATEMENT_ORDER = listOf(
    "sales", "sale_returns", "net_sales", "opening_stock", "purchases", "purchase_returns", "net_purchases",
    "closing_stock", "cost_of_goods_sold", "total_direct_expenses", "gross_profit", "total_other_income",
    "total_expenses", "net_profit", "total_assets", "total_liabilities_equity", "balanced",
    "opening_balance", "total_debit", "total_credit", "closing_balance",
    "opening_cash", "cash_in", "cash_out", "closing_cash",
    "total_receivable", "total_payable", "total_due_bills", "total", "total_amount", "balance"
)
/**
 * Report keys, matched exactly like NEEDS_PARTY.
 */
private val NO_DATES = setOf("stock_summary", "low_stock", "expiry", "all_parties")

/**
 * Field keys, not report keys. "txn_type" is also in HIDDEN.
 */
private val NOT_MONEY = setOf("balance_qty", "items", "days", "expired", "expiring", "in_stock_count", "low_at",
    "orders", "min_stock", "qty", "count", "bills", "rate", "margin_pct", "sale_qty", "purchase_qty", "sold_qty",
    "bought_qty", "lines", "lines_without_cost", "items_without_cost", "open_count", "b2b_invoices",
    "credit_notes", "in", "out", "opening_qty", "closing_qty", "txn_type", "cost_known", "issued", "cancelled",
    "net_issued")
/**
 * Field keys, matched exactly like NOT_MONEY.
 */
private val HIDDEN = setOf("id", "txn_id", "party_id", "product_id", "party_type", "txn_type", "source_txn_id", "kind")
/**
 * This is a list rather than a set, so callers can rely on its order.
 */
private val TITLE_KEYS = listOf("party", "item", "category", "account", "group", "name", "head", "number", "hsn", "type", "date")

/**
 * Words are compared in lowercase, so every entry here must be lowercase.
 */
private val UPPER = setOf("ebitda", "gst", "cgst", "sgst", "igst", "itc", "rcm", "hsn", "sac", "tds", "tcs", "gstin", "pan", "b2b", "b2c", "b2cl", "b2cs", "cdnr", "cdnur", "upi", "irn", "fy", "po", "id", "mrp", "cess")
private val LABELS = mapOf("total_liabilities_equity" to "Total liabilities & equity",
    "table_3_2" to "3.2 Inter-state supplies to unregistered persons", "b2cs_by_pos" to "B2C Small by place of supply")

// Turns a snake_case key into a display label, unless LABELS has a fixed one.
private fun label(k: String): String {
    // A fixed label replaces the whole key, so none of the word rules below apply to it.
    LABELS[k]?.let { return it }
    // Blank segments from doubled, leading or trailing underscores are dropped before indexing, so
    // the first real word is capitalised and no double spaces appear. For example, "_sale__qty"
    // becomes "Sale qty".
    return k.split('_').filter { it.isNotBlank() }.mapIndexed { i, w ->
        when {
            // Each test compares the lowercased word, so any input casing matches. Words that
            // reach the else branch keep their original case.
            w.lowercase() == "pct" -> "%"
            // This comes ahead of the first-word rule, so "gst_rate" gives "GST rate", not "Gst
            // rate".
            w.lowercase() in UPPER -> w.uppercase()
            // This is checked before the first-word rule, so "pl_summary" gives "P&L summary" and
            // "party_pl" gives "Party P&L".
            w.lowercase() == "pl" -> "P&L"
            i == 0 -> w.replaceFirstChar { it.uppercase() }
            else -> w
        }
    }.joinToString(" ")
}

/** A search card: report key, searchable title (shown), and extra keywords. */
val REPORT_SEARCH = listOf(
    Triple("profit_loss", "Profit & Loss", "pl pnl munafa profit loss income"),
    Triple("balance_sheet", "Balance Sheet", "bs assets liabilities capital"),
    Triple("trial_balance", "Trial Balance", "tb debit credit ledger"),
    Triple("cash_flow", "Cash Flow", "cash in out"),
    Triple("loan_statement", "Loan Statement", "loan karz"),
    Triple("day_book", "Day Book", "daybook roznamcha daily"),
    Triple("all_transactions", "All Transactions", "entries"),
    Triple("sale_report", "Sale Report", "sales bikri"),
    Triple("purchase_report", "Purchase Report", "kharid"),
    Triple("expense_report", "Expense Report", "kharcha"),
    Triple("other_income", "Other Income", "income"),
    Triple("expense_items", "Expense Item Report", "kharcha"),
    Triple("bill_profit", "Bill-wise Profit", "margin"),
    Triple("discount_report", "Discount Report", "discount"),
    Triple("sale_orders", "Sale Order Report", "orders"),
    Triple("purchase_orders", "Purchase Order Report", "po"),
    Triple("order_items", "Sale / Purchase Order Item", "orders"),
    Triple("party_statement", "Party Statement", "ledger khata"),
    Triple("outstanding", "Party-wise Outstanding", "baaki due receivable payable"),
    Triple("sale_aging", "Sale Aging", "ageing overdue receivable"),
    Triple("purchase_aging", "Purchase Aging", "ageing payable"),
    Triple("all_parties", "All Parties", "parties"),
    Triple("party_pl", "Party-wise Profit & Loss", "party profit"),
    Triple("party_item", "Party Report by Item", "party item"),
    Triple("group_sale", "Sale by Party Group", "group"),
    Triple("group_purchase", "Purchase by Party Group", "group"),
    Triple("stock_summary", "Stock Summary", "maal inventory"),
    Triple("stock_detail", "Stock Detail", "maal inventory"),
    Triple("stock_by_category", "Stock Summary by Item Category", "category"),
    Triple("low_stock", "Low Stock", "reorder"),
    Triple("stock_movement", "Stock Movement", "in out"),
    Triple("item_report", "Item-wise Report", "items"),
    Triple("item_by_party", "Item Report by Party", "items"),
    Triple("item_pl", "Item-wise Profit & Loss", "item profit"),
    Triple("item_category_pl", "Item Category Wise Profit & Loss", "category profit"),
    Triple("category_report", "Item Category Report", "category"),
    Triple("item_discount", "Item Wise Discount", "discount"),
    Triple("stock_transfer", "Stock Transfer", "godown"),
    Triple("expiry", "Expiring / Expired Batches", "batch expiry"),
    Triple("item_serial", "Item Serial Report", "imei serial"),
    Triple("gstr1", "GSTR-1", "gst return outward"),
    Triple("gstr2", "GSTR-2", "gst itc inward"),
    Triple("gstr3b", "GSTR-3B", "gst return payable"),
    Triple("gstr9", "GSTR-9 (Annual)", "gst annual"),
    Triple("gst_report", "GST Report", "gst tax"),
    Triple("gst_rate", "GST Rate Report", "gst tax rate"),
    Triple("hsn_sale", "HSN Summary (Sales)", "hsn gst"),
    Triple("hsn_purchase", "HSN Summary (Purchases)", "hsn gst"),
    Triple("sac_report", "SAC Report", "sac service"),
    Triple("tds_payable", "TDS Payable", "tds tax"),
    Triple("tds_receivable", "TDS Receivable", "tds tax"),
    Triple("tcs_receivable", "TCS Receivable", "tcs tax"),
    Triple("form_27eq", "Form No. 27EQ (TCS)", "tcs")
)

/**
 * Anchored at both ends with three capture groups for year, month and day. Only the digit shape is
 * checked, so any four, two and two digits match.
 */
private val ISO_DAY = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$")

/**
 * These getters hand out the same private instance on every call, with a read-only type.
 */
val REPORT_GROUPS: List<Pair<String, List<String>>>
    get() = GROUPS

val REPORT_NEEDS_PARTY: Set<String>
    get() = NEEDS_PARTY

val REPORT_NEEDS_ITEM: Set<String>
    get() = NEEDS_ITEM

val REPORT_AS_OF: Set<String>
    get() = AS_OF

val REPORT_NO_DATES: Set<String>
    get() = NO_DATES

val REPORT_NOT_MONEY: Set<String>
    get() = NOT_MONEY

val REPORT_HIDDEN: Set<String>
    get() = HIDDEN

val REPORT_TITLE_KEYS: List<String>
    get() = TITLE_KEYS

val REPORT_STATEMENT_ORDER: List<String>
    get() = STATEMENT_ORDER

fun reportLabel(k: String): String = label(k)

/**
 * Only JSON string primitives count. Numbers, booleans, null, objects and arrays are never long. A
 * 27-character string is long; a 26-character one is not.
 */
private fun isLongText(v: JsonElement): Boolean = v.isJsonPrimitive && v.asJsonPrimitive.isString && v.asString.length > 26

// This part of HopReportsScreen.kt holds the LabelValue composable, which draws one
// label and its value, styled by the kind of row. It uses these members declared in other parts:
//   private fun label(k: String): String
//   private fun isLongText(v: JsonElement): Boolean
//   private fun fmt(k: String, v: JsonElement, inr: NumberFormat): String
@Composable
private fun LabelValue(
    k: String, v: JsonElement, inr: NumberFormat,
    strong: Boolean = false, small: Boolean = false
) {
    val style = if (small) MaterialTheme.typography.bodySmall
                else MaterialTheme.typography.bodyMedium
    // Special-case warning rows: show in an amber tone
    when (k) {
        "warning" -> {
            // Warning and note rows always use bodySmall whatever `small` says, and v.asString
            // throws for JSON null or objects, so their values must be primitives.
            Text(
                "\u26a0 ${v.asString}",
                color = androidx.compose.ui.graphics.Color(0xFFB45309),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(vertical = 4.dp),
            )
            // Returning here skips the label and the generic layouts; keys match exactly and are
            // case-sensitive.
            return
        }
        "hint", "note", "notes" -> {
            Text(
                "\u2139\ufe0f ${v.asString}",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(vertical = 4.dp),
            )
            return
        }
    }
    if (isLongText(v)) {
        // Stacked layout for long/multi-line text
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(label(k),
                 color = if (small) MaterialTheme.colorScheme.onSurface.copy(alpha = .65f)
                         else androidx.compose.ui.graphics.Color.Unspecified,
                 style = style)
            // Stacked rows show the raw string and never pass through fmt, so no currency or other
            // formatting applies.
            Text(v.asString,
                 fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal,
                 style = style)
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all spare width, pushing the value to the right edge at
            // its natural width.
            Text(label(k),
                 modifier = Modifier.weight(1f).padding(end = 8.dp),
                 color = if (small) MaterialTheme.colorScheme.onSurface.copy(alpha = .65f)
                         else androidx.compose.ui.graphics.Color.Unspecified,
                 style = style,
                 fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal)
            Text(fmt(k, v, inr),
                 fontWeight = when {
                     // When both flags are set, strong wins and the value is bold.
                     strong -> FontWeight.Bold
                     small  -> FontWeight.Medium
                     else   -> FontWeight.Normal
                 },
                 style = style,
                 color = when {
                     // Only a JSON boolean false turns red; a string "false", a number or null
                     // keeps the default color.
                     k == "balanced" -> {
                         // An unbalanced result is shown in red
                         val failed = v.isJsonPrimitive && v.asJsonPrimitive.isBoolean && !v.asBoolean
                         if (failed) androidx.compose.ui.graphics.Color(0xFFDC2626)
                         else androidx.compose.ui.graphics.Color.Unspecified
                     }
                     else -> androidx.compose.ui.graphics.Color.Unspecified
                 })
        }
    }
}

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
        RepSummaryCard({ StatementRows(shown, inr) }, alerts, reportTitle)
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
                RowCard(el.asJsonObject, inr, null, strongFirst = key == "totals")
            }
        }
    }
}

@Composable
private fun StatementRows(shown: List<Map.Entry<String, JsonElement>>, inr: NumberFormat) {
    // sortedWith is stable, so long prose sinks below short rows, STATEMENT_ORDER then decides,
    // and unlisted keys keep their incoming order.
    val ordered = shown.sortedWith(compareBy({ longTextRank(it) }, { statementOrderRank(it) }))
    ordered.forEach { (k, v) ->
        val strong = k.startsWith("total") || k.startsWith("net") ||
                k in setOf("balanced", "closing_balance", "closing_cash")
        val rowised = k == "note" || k == "notes" || k == "hint" || k == "warning" || (isLongText(v))
        if (rowised) LabelValue(k, v, inr, strong) else {
            // The "balanced" row turns red only when its value is a JSON boolean false; any other
            // value stays ink.
            RepBulletRow(
                label(k), fmt(k, v, inr), strong,
                if (k == "balanced" && v.isJsonPrimitive && v.asJsonPrimitive.isBoolean && !v.asBoolean)
                    Color(0xFFDC2626) else RepColors.ink
            )
        }
    }
}

// Short label/value rows first, long prose last.
private fun longTextRank(e: Map.Entry<String, JsonElement>): Int =
    if (e.key == "note" || e.key == "warning" || isLongText(e.value)) 1 else 0

private fun statementOrderRank(e: Map.Entry<String, JsonElement>): Int {
    val i = STATEMENT_ORDER.indexOf(e.key)
    // Unlisted keys rank 999, after every listed key.
    return if (i >= 0) i else 999
}


@Composable
private fun ProblemCard(o: JsonObject) {
    Column(Modifier.padding(10.dp)) {
        // Missing or JSON-null fields become empty text, so the header keeps its " · " layout.
        val numberStr = o["number"]?.takeUnless { it.isJsonNull }?.asString ?: ""
        val partyStr = o["party"]?.takeUnless { it.isJsonNull }?.asString ?: ""
        val dateStr = o["date"]?.takeUnless { it.isJsonNull }?.asString
        Text("$numberStr · $partyStr · ${dateStr ?: ""}", fontWeight = FontWeight.SemiBold)
        // An absent "problems" array draws no bullets.
        o.getAsJsonArray("problems")?.forEach { p ->
            Text("• " + p.asString, color = Color(0xFFB91C1C), fontSize = 13.sp)
        }
    }
}

// A searchable, paged list of the report rows under one section key.
@Composable
private fun ReportListSection(
    k: String, arr: JsonArray, inr: NumberFormat, onOpenDoc: ((Long) -> Unit)?,
    onOpenParty: ((String, String) -> Unit)? = null,
    onOpenItem: ((Long, String) -> Unit)? = null,
    onOpenAccount: ((String) -> Unit)? = null
) {
    // Long lists get a quick search box that matches any cell, and render only 200 rows at a time.
    var q by remember(arr) { mutableStateOf("") }
    var shown by remember(arr) { mutableStateOf(ReportsPageSize) }
    // Keyed on the query too, so the filter reruns on every edit; with no terms every element
    // passes.
    val rows = remember(arr, q) {
        // Repeated spaces leave empty pieces, which are dropped; every remaining term must appear,
        // ignoring case.
        val terms = q.trim().lowercase().split(' ').filter { it.isNotBlank() }
        if (terms.isEmpty()) arr.toList()
        else arr.filter { el ->
            val text = if (el.isJsonObject) el.asJsonObject.entrySet()
                .filter { it.value.isJsonPrimitive }.joinToString(" ") { it.value.asString } else runCatching { el.asString }.getOrDefault("")
            val lower = text.lowercase()
            terms.all { lower.contains(it) }
        }
    }
    RepSectionHeader(label(k) + " (" + arr.size() + ")")
    if (arr.size() == 0) { RepNothingHere(); return }
    if (arr.size() > 20) {
        // Each edit returns paging to the first 200 matches.
        NxOutlinedField(q, { q = it; shown = ReportsPageSize }, "Search in " + label(k).lowercase(), Modifier.fillMaxWidth())
        if (q.isNotBlank()) Text(rows.size.toString() + " of " + arr.size() + " match", color = Color.Gray, fontSize = 13.sp)
    }
    rows.take(shown).forEach { el ->
        if (el.isJsonObject) RowCard(el.asJsonObject, inr, onOpenDoc, onOpenParty, onOpenItem, onOpenAccount)
        else Text("• " + el.asString)
    }
    // Example: 450 matches with 200 shown leaves 250, and one tap leaves 50. Zero or negative
    // hides the paging controls.
    val left = rows.size - shown
    if (left > 0) {
        Text("Showing " + shown + " of " + rows.size, color = Color.Gray, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = { shown += ReportsPageSize }) { Text(left.toString() + " more") }
            TextButton(onClick = { shown = rows.size }) { Text("Show all " + rows.size) }
        }
    }
}

// Number of report rows revealed per "show more" step.
const val ReportsPageSize = 200

fun queryText(query: MutableState<String>): String = query.value

fun setQueryText(query: MutableState<String>, value: String) {
    query.value = value
}

fun shownCount(shown: MutableState<Int>): Int = shown.value

fun setShownCount(shown: MutableState<Int>, value: Int) {
    shown.value = value
}

fun valueText(it: Map.Entry<String, JsonElement>): CharSequence = it.value.asString

/**
 * A new query resets the count to one page, so each new filter starts from its first 200 rows.
 */
fun onQueryChanged(query: MutableState<String>, shown: MutableState<Int>, q: String) {
    setQueryText(query, q)
    setShownCount(shown, ReportsPageSize)
}

fun onShowMore(shown: MutableState<Int>) {
    // Grows by one page per call, e.g. 200 to 400.
    setShownCount(shown, shownCount(shown) + ReportsPageSize)
}

@Composable
fun RowScope.ShowMoreLabel(left: Int) {
    // Caps the label at the rows left, e.g. 50 remaining shows "Show 50 more".
    Text("Show " + kotlin.math.min(ReportsPageSize, left) + " more")
}

fun onShowAll(rows: List<*>, shown: MutableState<Int>) {
    setShownCount(shown, rows.size)
}

@Composable
fun RowScope.ShowAllLabel(rows: List<*>) {
    Text("Show all (" + rows.size + ")")
}

@Composable fun HopReportsScreen(token: String, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    var key by remember { mutableStateOf<String?>(null) }      // null = menu
    var from by remember { mutableStateOf("") }
    var to by remember { mutableStateOf("") }
    var party by remember { mutableStateOf<Pair<String, String>?>(null) }   // (type:id, name)
    var item by remember { mutableStateOf<Pair<Long, String>?>(null) }
    var parties by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var items by remember { mutableStateOf<List<Pair<Long, String>>>(emptyList()) }
    var picker by remember { mutableStateOf("") }   // "" | "party" | "item"
    var data by remember { mutableStateOf<JsonElement?>(null) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // AI insights (advisory) pinned above the raw report.
    var insights by remember { mutableStateOf<List<String>>(emptyList()) }
    var aiBusy by remember { mutableStateOf(false) }
    // Drill-down navigation: when non-null we drilled into an AR/AP row; this holds
    // the report we came from (key + party + display name) so ⬅ can return there.
    var cameFrom by remember { mutableStateOf<Pair<String, Pair<String, String>>?>(null) }

    fun query(k: String): String {
        val p = ArrayList<String>()
        when {
            // The day book is queried for one date, and the "to" field supplies it.
            k == "day_book" -> p += "date=$to"                 // single business date
            k in AS_OF -> p += "to=$to"
            k !in NO_DATES -> { p += "from=$from"; p += "to=$to" }
        }
        // The party's first value must hold a colon; "t:7" becomes party_type=t and party_id=7.
        // Without the colon, the destructuring of the split throws.
        party?.let { (tp, _) -> tp.split(":").let { (pt, pid) -> p += "party_type=$pt"; p += "party_id=$pid" } }
        item?.let { (pid, _) -> p += "product_id=$pid" }
        // Only the part after the first "=" is URL-encoded, and the key is kept as is. An unset
        // date becomes "from=&to=" rather than being left out.
        return p.joinToString("&") { it.substringBefore("=") + "=" + java.net.URLEncoder.encode(it.substringAfter("="), "UTF-8") }
    }

    fun load() {
        val k = key ?: return
        insights = emptyList()
        // Insights are cleared before these guards, so a stale list is dropped even when no
        // request is sent.
        if (k in NEEDS_PARTY && party == null) { data = null; err = "Choose a party"; return }
        if (k in NEEDS_ITEM && item == null) { data = null; err = "Choose an item"; return }
        // Setting busy disables Run until the request ends, and the spinner replaces the body
        // meanwhile.
        busy = true; err = null
        scope.launch {
            runCatching { HopJsonApi.get(token, "/api/v1/hop/books/$k?${query(k)}") }
                .onSuccess { data = it }
                .onFailure { err = it.message; data = null }
            busy = false
        }
    }

    /** Go back: if we drilled in, return to the source report (swapping back the
     *  party filter); otherwise close the report to the menu. */
    fun goBack() {
        val back = cameFrom
        // cameFrom is cleared first, so a second back press returns to the menu. The stored key
        // and party are restored, then the report reloads.
        if (back != null) { cameFrom = null; key = back.first; party = back.second; data = null; err = null; load() }
        else { key = null; data = null; err = null }
    }

    BackHandler(enabled = key != null) { goBack() }

    Column(
        modifier.fillMaxSize().background(NexoraColors.Base).navigationBarsPadding().imePadding().padding(12.dp),
    ) {
        // A key not found in REPORTS shows an empty title.
        Text(if (key == null) "HOP Reports" else (REPORTS.firstOrNull { it.key == key }?.name ?: ""),
            color = NexoraColors.TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 8.dp))

        if (key == null) {
            LazyColumn(Modifier.fillMaxSize()) {
                items(REPORTS) { r ->
                    HopGlassCard(Modifier.fillMaxWidth().clickable { key = r.key; picker = ""; data = null; err = null }.padding(vertical = 4.dp), contentPadding = 12.dp) {
                        Text(r.name, color = NexoraColors.TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Text(r.group, color = NexoraColors.TextMid, fontSize = 11.sp)
                    }
                }
            }
            // This return leaves HopReportsScreen itself, so on the menu the pickers and the
            // picker BackHandler below are never composed.
            return
        }

        // ── Filter bar: optional date range + party + item pickers where the report needs them ──
        Column(Modifier.fillMaxWidth()) {
            if (key in NEEDS_PARTY || key in NEEDS_ITEM) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                    if (key in NEEDS_PARTY) {
                        Box(Modifier.clip(RoundedCornerShape(999.dp)).background(NexoraColors.GlassFill).clickable {
                            picker = "party"
                            // Parties are fetched only while the list is empty. After a failure it
                            // stays empty and the next tap retries. The picker opens at once,
                            // possibly empty until the fetch lands.
                            if (parties.isEmpty()) scope.launch { runCatching { HopJsonApi.get(token, "/api/v1/hop/parties") }.onSuccess { parties = arr(it, "parties").map { o -> "${o.str("party_type")}:${o.str("party_id")}" to o.str("name") } } }
                        }.padding(horizontal = 11.dp, vertical = 7.dp)) {
                            Text(party?.second ?: "Choose party…", color = NexoraColors.TextPrimary, fontSize = 11.sp)
                        }
                    }
                    if (key in NEEDS_ITEM) {
                        Box(Modifier.clip(RoundedCornerShape(999.dp)).background(NexoraColors.GlassFill).clickable {
                            picker = "item"
                            // Items are cached the same way as parties and fetched only while the
                            // list is empty.
                            if (items.isEmpty()) scope.launch { runCatching { HopJsonApi.get(token, "/api/v1/hop/items") }.onSuccess { items = arr(it, "items").map { o -> num(o, "product_id").toLong() to o.str("description") } } }
                        }.padding(horizontal = 11.dp, vertical = 7.dp)) {
                            Text(item?.second?.take(20) ?: "Choose item…", color = NexoraColors.TextPrimary, fontSize = 11.sp)
                        }
                    }
                }
            }
            if (key !in NO_DATES) {
                Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (key in AS_OF) NxOutlinedField(to, { to = it }, "as of", Modifier.weight(1f))
                    else { NxOutlinedField(from, { from = it }, "from", Modifier.weight(1f)); Spacer(Modifier.width(6.dp)); NxOutlinedField(to, { to = it }, "to", Modifier.weight(1f)) }
                    Spacer(Modifier.width(8.dp))
                    Box(Modifier.clip(RoundedCornerShape(10.dp)).background(NexoraColors.BrandGradient()).clickable(enabled = !busy) { load() }.padding(horizontal = 14.dp, vertical = 10.dp)) { Text("Run", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
                }
            }
        }

        when {
            busy -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = NexoraColors.Blue) }
            err != null -> Text(err!!, color = NexoraColors.Neg, fontSize = 13.sp)
            data == null -> Text("Set the filters above and tap Run.", color = NexoraColors.TextFaint, fontSize = 13.sp)
            else -> Column(Modifier.fillMaxSize()) {
                // ── One tap turns this report into plain-language insights pinned
                //    above it. Advisory only; a failure just leaves the list empty.
                Row(Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
                    Box(
                        Modifier.clip(RoundedCornerShape(8.dp)).background(NexoraColors.GlassFill)
                            .clickable(enabled = !aiBusy && data != null) {
                                // Data is checked again at tap time because it can turn null
                                // between composition and the click.
                                data ?: return@clickable
                                aiBusy = true
                                scope.launch {
                                    // Any failure, including a thrown Throwable, yields null,
                                    // which leaves the insights list empty.
                                    val arr = try { HopReportsApi.utilAi(token, mapOf("action" to "explain", "report_key" to (key ?: ""))) } catch (_: Throwable) { null }
                                    // Entries without text, or with blank text, are dropped.
                                    insights = arr?.mapNotNull { e -> e.asJsonObject.get("text")?.asString?.takeIf { it.isNotBlank() } } ?: emptyList()
                                    aiBusy = false
                                }
                            }.padding(horizontal = 10.dp, vertical = 4.dp),
                    ) { Text(when { aiBusy -> "Thinking…"; insights.isEmpty() -> "✨ AI insights"; else -> "✨ Refresh" }, color = NexoraColors.Blue, fontSize = 11.sp) }
                }
                if (insights.isNotEmpty()) {
                    HopGlassCard(Modifier.fillMaxWidth(), contentPadding = 10.dp) {
                        Text("AI insights", color = NexoraColors.Warn, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        insights.forEach { Text("• $it", color = NexoraColors.TextPrimary, fontSize = 12.sp) }
                    }
                    Spacer(Modifier.height(6.dp))
                }
                // A drill-in stores the current key with the tapped row's party and clears both
                // dates before reloading.
                HopReportBody(data!!, remember { NumberFormat.getNumberInstance(Locale("en", "IN")) },
                    onOpenParty = { t, id -> val it = "$t:$id" to id; party = it; cameFrom = key!! to it; from = ""; to = ""; load() })
            }
        }
    }

    // Drawn after the main column so the picker overlays it. Choosing an entry only sets the
    // filter; the report reruns on the next Run.
    if (picker == "party") ListPicker("Choose party", parties, { it.second }, { picker = ""; party = it })
    if (picker == "item") ListPicker("Choose item", items, { it.second }, { picker = ""; item = it })
    // Composed after the BackHandler near the top, so while a picker is open this one takes the
    // back press and only closes the picker.
    BackHandler(enabled = picker.isNotEmpty()) { picker = "" }
}

/** Open a report and clear its previous data. */
private fun onReportKeySelected(
    keyState: MutableState<String>,
    dataState: MutableState<JsonElement?>,
    rk: String,
) { setKey(keyState, rk); setData(dataState, null) }

/** Go back from the current report. */
private fun backAndReset(
    cameFrom: MutableState<String?>,
    key: MutableState<String>,
    party: MutableState<Pair<String, String>?>,
    data: MutableState<JsonElement?>,
    err: MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    insights: MutableState<JsonElement?>,
    item: MutableState<Pair<Long, String>?>,
    busy: MutableState<Boolean>,
    token: String,
    to: MutableState<String>,
    from: MutableState<String>,
) { goBack(cameFrom, key, party, data, err, scope, insights, item, busy, token, to, from) }

/** Build the query string for report k. */
private fun queryFor(
    k: String,
    to: MutableState<String>,
    from: MutableState<String>,
    party: MutableState<Pair<String, String>?>,
    item: MutableState<Pair<Long, String>?>,
): String = query(to, from, party, item, k)

/** Set the To date. */
private fun onToValueChange(toState: MutableState<String>, it: String) { setTo(toState, it) }

/** Set the To date. */
private fun onToValueChangeFromPicker(toState: MutableState<String>, it: String) { setTo(toState, it) }

/** Set the From date. */
private fun onFromValueChange(fromState: MutableState<String>, it: String) { setFrom(fromState, it) }

/** Set the To date. */
private fun onToValueChangeFromClear(toState: MutableState<String>, it: String) { setTo(toState, it) }

/** Open the party picker. */
private fun onPickParty(picker: MutableState<String?>) { setPicker(picker, "party") }

@Composable
private fun RowScope.partyLabel(
    k: String,
    party: MutableState<Pair<String, String>?>,
) {
    // A chosen party's name wins. With none, the wording depends on whether report k is in
    // NEEDS_PARTY.
    Text(partyOf(party)?.second ?: if (k in NEEDS_PARTY) "Choose party" else "All parties")
}

/** Open the item picker. */
private fun onPickItem(picker: MutableState<String?>) { setPicker(picker, "item") }

@Composable
private fun RowScope.itemLabel(
    item: MutableState<Pair<Long, String>?>,
) {
    Text(itemOf(item)?.second ?: "Choose item")
}

@Composable
private fun periodChips(
    period: String,
    fyStart: String,
    today: LocalDate,
    lm: LocalDate,
    scope: kotlinx.coroutines.CoroutineScope,
    token: String,
    from: MutableState<String>,
    to: MutableState<String>,
    key: MutableState<String>,
    insights: MutableState<JsonElement?>,
    party: MutableState<Pair<String, String>?>,
    data: MutableState<JsonElement?>,
    err: MutableState<String?>,
    item: MutableState<Pair<Long, String>?>,
    busy: MutableState<Boolean>,
) {
    val thisFy = stringResource(R.string.rep_this_fy)
    // The keys are the plain values the lambda captures. A new fyStart, today, scope or token
    // rebuilds it, while the state holders are shared by reference.
    val onThisFy = remember(fyStart, today, scope, token) {
        {
            // Both dates are set before load, which is handed the same From/To holders, so the
            // fetch uses the new range.
            setFrom(from, fyStart)
            setTo(to, today.toString())
            load(scope, key, insights, party, data, err, item, busy, token, to, from)
        }
    }
    // The chip is highlighted when the caller's period is "fy".
    RepChip(thisFy, period == "fy", onThisFy)
    val thisMonth = stringResource(R.string.rep_this_month)
    val onThisMonth = remember(today, scope, token) {
        {
            // The range runs from the first of the current month through today, inclusive.
            val s = today.withDayOfMonth(1).toString()
            setFrom(from, s)
            setTo(to, today.toString())
            load(scope, key, insights, party, data, err, item, busy, token, to, from)
        }
    }
    RepChip(thisMonth, period == "month", onThisMonth)
    val lastMonth = stringResource(R.string.rep_last_month)
    val onLastMonth = remember(lm, scope, token) {
        {
            val s = lm.withDayOfMonth(1).toString()
            setFrom(from, s)
            // lengthOfMonth gives the real last day, so a leap-year February ends on the 29th and
            // April on the 30th.
            setTo(to, lm.withDayOfMonth(lm.lengthOfMonth()).toString())
            load(scope, key, insights, party, data, err, item, busy, token, to, from)
        }
    }
    RepChip(lastMonth, period == "last", onLastMonth)
}

@Composable
private fun actionButtons(
    busy: MutableState<Boolean>,
    key: MutableState<String>,
    insights: MutableState<JsonElement?>,
    party: MutableState<Pair<String, String>?>,
    data: MutableState<JsonElement?>,
    err: MutableState<String?>,
    item: MutableState<Pair<Long, String>?>,
    to: MutableState<String>,
    from: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    token: String,
    aiBusy: MutableState<Boolean>,
    k: String,
) {
    val onClickShow = remember(scope, token) {
        {
            load(scope, key, insights, party, data, err, item, busy, token, to, from)
        }
    }
    // Show is disabled while a load is running, so this button cannot start a second one on top of
    // it.
    RepShowButton(!isBusy(busy), onClickShow)
    // k is captured by value, so it is a key. Switching reports gives a lambda that runs AI on the
    // current report.
    val onClickAi = remember(scope, token, k) {
        {
            runAi(scope, aiBusy, token, k, to, from, party, item, insights)
        }
    }
    // The pill is enabled only after report data has loaded, and it tracks its own busy flag apart
    // from Show.
    RepAiPill(isAiBusy(aiBusy), dataOf(data) != null, onClickAi)
}

// Turns a failed hop response body and its HTTP status into the exception shown to the user.
fun hopError(obj: JsonObject, code: Int): Exception {
    // A non-blank string primitive, or null.
    fun str(e: JsonElement?): String? =
        e?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    // The message is looked up in order: a nested error.message, then a top-level message, then
    // error itself as a plain string. Blank or non-string values are skipped.
    val msg = (obj.get("error") as? JsonObject)?.let { str(it.get("message")) }
        ?: str(obj.get("message"))
        ?: str(obj.get("error"))
    val needsConfirm = obj.get("requires_confirmation")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
    if (needsConfirm) {
        // Confirmation wins over the status code, so even a 409 with requires_confirmation true
        // becomes HopConfirmNeeded.
        return HopConfirmNeeded(msg ?: "Something similar is already saved. Save anyway?")
    }
    // A server message always beats the status-based text.
    return Exception(
        msg ?: when {
            code == 401 -> "Please log in again."
            code == 403 -> "You don't have permission for this. Ask the owner."
            code == 404 -> "Not found \u2014 it may have been deleted."
            code == 409 -> "This is already saved."
            code in 500..599 -> "Server problem \u2014 please try again in a minute."
            code == 0 -> "No internet."
            else -> plainHttpReason(code)
        }
    )
}

// Closes the picker.
@Composable
private fun pickerTextButton(picker: MutableState<String?>) {
    TextButton(
        onClick = { setPicker(picker, null) },
        content = {
            Text(
                text = "Nothing: page 1",
                style = TextStyle(),
            )
        }
    )
}

// Applies the row picked in the party or item picker, closes the picker and reloads.
private fun onItemPicked(
    which: String,
    id: String,
    name: String,
    party: MutableState<Pair<String, String>?>,
    item: MutableState<Pair<Long, String>?>,
    picker: MutableState<String?>,
    scope: CoroutineScope,
    key: MutableState<String>,
    insights: MutableState<JsonElement?>,
    data: MutableState<JsonElement?>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    token: String,
    to: MutableState<String>,
    from: MutableState<String>,
) {
    // Any value other than "party" is treated as an item. A non-numeric id throws
    // NumberFormatException here, before the picker closes or the reload starts.
    if (which == "party") writeParty(party, id to name) else writeItem(item, id.toLong() to name)
    setPicker(picker, null)
    load(scope, key, insights, party, data, err, item, busy, token, to, from)
}

@Composable
fun HopReportsScreen(
    preset: String? = null,
    onOpenDoc: ((Long) -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // With no access token the screen renders nothing at all.
    val token = NexoraAppGraph.tokenManager(context).peekAccessToken() ?: return
    val inr = remember {
        NumberFormat.getNumberInstance(java.util.Locale("en", "IN")).apply { maximumFractionDigits = 2 }
    }

    // Financial year start (1 Apr) for the default date range.
    val today = LocalDate.now()
    // April or later counts from this year's 1 April, January to March from last year's. For
    // example, 2025-02-10 gives 2024-04-01 and 2025-05-10 gives 2025-04-01.
    val y = if (today.monthValue >= 4) today.year else today.year - 1
    val fyStart = "$y-04-01"

    var titles by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var key by remember { mutableStateOf(preset) }
    val fromState = remember { mutableStateOf(fyStart) }
    var from by fromState
    val toState = remember { mutableStateOf(today.toString()) }
    var to by toState

    val partyState = remember { mutableStateOf<Pair<String, String>?>(null) }
    var party by partyState
    val itemState = remember { mutableStateOf<Pair<Long, String>?>(null) }
    var item by itemState
    var parties by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var items by remember { mutableStateOf<List<Pair<Long, String>>>(emptyList()) }
    // A supplier handed over by name (HopMode.focusAccountQuery, from its row on Parties) is chosen in the party picker.
    val handed = remember { HopMode.focusAccountQuery.value }
    var picker by remember { mutableStateOf(handed?.let { "party" }) }  // "party" | "item" | null

    var data by remember { mutableStateOf<JsonElement?>(null) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Report insights and their loading flag.
    val insightsState = remember { mutableStateOf<List<String>?>(emptyList()) }
    var insights by insightsState
    val aiBusyState = remember { mutableStateOf(false) }
    var aiBusy by aiBusyState

    // A dashboard drill (HopMode.openReport) pre-opens a report.
    val wanted = HopMode.openReport.value
    // Setting openReport back to null consumes the request, so it opens once. Reports opened this
    // way leave cameFrom unchanged, so back from them does not return to the report they came
    // from.
    LaunchedEffect(wanted) {
        wanted?.let {
            HopMode.openReport.value = null
            key = it
            data = null
            err = null
        }
    }

    // Report titles come from the backend.
    LaunchedEffect(Unit) {
        // On failure titles stay empty and label(r) is used as the fallback title.
        runCatching { HopJsonApi.get(token, "/api/v1/hop/books") }.onSuccess { books ->
            val rs = books.asJsonObject.getAsJsonArray("reports")
            titles = rs.associate { it.asJsonObject.get("key").asString to it.asJsonObject.get("title").asString }
        }
    }

    // Runs the selected report with its current selection and range.
    fun load() {
        val r = key ?: return
        scope.launch {
            // Old data and insights are cleared before the fetch, so a previous report's body
            // never shows under the new key while loading.
            busy = true; err = null; data = null; insights = emptyList()
            try {
                // A selected party is sent for every dated report, not only NEEDS_PARTY ones. The
                // party id such as "customer:12" is URL-encoded because it contains a colon.
                val q = buildList {
                    if (r !in NO_DATES) {
                        party?.let { add("party=${java.net.URLEncoder.encode(it.first, "UTF-8")}") }
                        if (r == "day_book") add("date=$to")
                        else if (r in AS_OF) add("as_of=$to")
                        else {
                            add("from=$from"); add("to=$to")
                        }
                        if (r in NEEDS_ITEM) item?.let { add("product_id=${it.first}") }
                    }
                }
                // For example, "/api/v1/hop/reports/sale_report?from=2024-04-01&to=2025-02-10".
                // NO_DATES reports get no query string.
                val url = "/api/v1/hop/reports/" + r + (if (q.isEmpty()) "" else q.joinToString("&", prefix = "?"))
                data = HopJsonApi.get(token, url)
            } catch (e: Throwable) { err = e.message } finally { busy = false }
        }
    }

    LaunchedEffect(key) {
        if (key != null) load()
    }

    // The report this one was drilled from, null when opened from reports home.
    var cameFrom by remember { mutableStateOf<String?>(null) }

    // Back leaves any report other than the preset one.
    BackHandler(key != null && key != preset) {
        val back = cameFrom
        cameFrom = null
        if (back != null) {
            // The party is cleared because the drill set it for the target report only.
            key = back; party = null; data = null; err = null
            load()
        } else {
            key = null; data = null
        }
    }

    // Load the picker's options the first time it opens.
    LaunchedEffect(picker) {
        // Party ids carry their type, e.g. "vendor:7", so customers and vendors with equal numeric
        // ids stay distinct. Entries without an id are dropped, and a null company shows as "—".
        fun list(e: JsonElement?, t: String): List<Pair<String, String>> {
            val arr = if (e != null && e.isJsonArray) e.asJsonArray else JsonArray()
            return arr.mapNotNull {
                val o = it.asJsonObject
                val id = o.get("id")?.asLong ?: return@mapNotNull null
                "$t:$id" to ((o.get("company")?.takeIf { n -> !n.isJsonNull }?.asString ?: "—") +
                        if (t == "vendor") " (vendor)" else "")
            }
        }

        // Options are fetched only while the list is empty, so a failed or empty fetch is retried
        // on the next open. Each call fails on its own, so vendors still load if customers fail.
        if (picker == "party" && parties.isEmpty()) {
            val c = runCatching { HopJsonApi.get(token, "/api/v1/hop/customers") }.getOrNull()
            val v = runCatching { HopJsonApi.get(token, "/api/v1/hop/vendors") }.getOrNull()
            parties = (list(c, "customer") + list(v, "vendor")).sortedBy { it.second }
            handed?.let { n -> HopMode.focusAccountQuery.value = null; parties.find { it.second == "$n (vendor)" } }?.let { party = it; picker = null; load() }
        }
        if (picker == "item" && items.isEmpty()) {
            val p = runCatching { HopJsonApi.get(token, "/api/v1/hop/products") }.getOrNull()
            // The products response may be a bare array or an object wrapping "items". Any other
            // shape gives an empty list.
            val arr = when {
                p == null -> JsonArray()
                p.isJsonArray -> p.asJsonArray
                p.isJsonObject && p.asJsonObject.has("items") -> p.asJsonObject.getAsJsonArray("items")
                else -> JsonArray()
            }
            items = arr.mapNotNull {
                val o = it.asJsonObject
                val id = o.get("id")?.asLong ?: return@mapNotNull null
                id to (o.get("name")?.takeIf { n -> !n.isJsonNull }?.asString ?: "—")
            }.sortedBy { it.second }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val r = key
        if (r == null) {
            // Reports home.
            HopReportsHome(
                token = token,
                titles = titles,
                onOpen = { key = it; data = null },
            )
            Spacer(Modifier.height(NxSpace.bottomClear))
        } else {
            // Falls back to label(r) until the backend titles arrive, or when this key has none.
            val title = titles[r] ?: label(r)
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 4.dp)) {
                // After a drill this leads back to the report it came from;
                // otherwise back to the reports home.
                val backText = stringResource(if (cameFrom != null) R.string.rep_back else R.string.rep_all_reports)
                RepBackLink(backText) {
                    val back = cameFrom
                    cameFrom = null
                    if (back != null) {
                        key = back; party = null; data = null; err = null
                        load()
                    } else {
                        key = null; data = null
                    }
                }
                Spacer(Modifier.weight(1f))
                // Export stays disabled until a report that needs a party or item has one
                // selected.
                val canExport = (r !in NEEDS_PARTY || party != null) && (r !in NEEDS_ITEM || item != null)
                RepExportTiles(token, r, title, canExport) {
                    // Export query for the current selection and range.
                    buildList {
                        if (r !in NO_DATES) {
                            party?.let { add("party=${java.net.URLEncoder.encode(it.first, "UTF-8")}") }
                            if (r == "day_book") add("date=$to")
                            else if (r in AS_OF) add("as_of=$to")
                            else {
                                add("from=$from"); add("to=$to")
                            }
                            if (r in NEEDS_ITEM) item?.let { add("product_id=${it.first}") }
                        }
                    }.joinToString("&")
                }
            }

            val showRange = r !in NO_DATES && r != "day_book" && r !in AS_OF
            // minusMonths clamps the day, e.g. 2025-03-31 gives 2025-02-28. Only the month is used
            // below.
            val last = today.minusMonths(1)
            // Which quick range the current dates match, if any.
            val chip = if (!showRange) null else when {
                from == fyStart && to == today.toString() -> "fy"
                from == today.withDayOfMonth(1).toString() && to == today.toString() -> "month"
                from == last.withDayOfMonth(1).toString() &&
                    to == last.withDayOfMonth(last.lengthOfMonth()).toString() -> "last"
                else -> null
            }
            val subtitle = when {
                !showRange -> null
                chip == "fy" -> {
                    // For fyStart 2024-04-01 this gives "FY 2024–25".
                    val fy = fyStart.take(4).toInt()
                    "FY $fy\u2013${(fy + 1) % 100}"
                }
                // A custom range shows both ends. "This month" and "Last month" show only the
                // month of from, e.g. "Feb 2025".
                chip != "month" && chip != "last" -> reportDay(from) + " \u2192 " + reportDay(to)
                else -> runCatching {
                    LocalDate.parse(from).format(DateTimeFormatter.ofPattern("MMM yyyy", Locale.ENGLISH))
                }.getOrNull()
            }

            Column(Modifier.padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                RepTitleRow(title, subtitle)

                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (r == "day_book") {
                        HopDateField(value = to, onChange = { to = it }, label = "Date", modifier = Modifier.weight(1f))
                    } else if (r in AS_OF) {
                        HopDateField(value = to, onChange = { to = it }, label = "As on", modifier = Modifier.weight(1f))
                    } else if (r !in NO_DATES) {
                        HopDateField(value = from, onChange = { from = it }, label = "From", modifier = Modifier.weight(1f))
                        HopDateField(value = to, onChange = { to = it }, label = "To", modifier = Modifier.weight(1f))
                    }
                }
                // On these reports the party is an optional filter; on NEEDS_PARTY reports it is
                // required for export.
                if (r in NEEDS_PARTY || r in setOf("sale_report", "purchase_report", "all_transactions")) {
                    OutlinedButton(onClick = { picker = "party" }) { Text(party?.second ?: "Party") }
                }
                if (r in NEEDS_ITEM) {
                    OutlinedButton(onClick = { picker = "item" }) { Text(item?.second ?: "Item") }
                }

                val gst = data?.takeIf { it.isJsonObject }?.let { repGstKpi(it.asJsonObject) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (showRange) {
                            // Quick ranges.
                            RepFlow {
                                FilterChip(
                                    selected = chip == "fy",
                                    onClick = { from = fyStart; to = today.toString(); load() },
                                    label = { Text("This FY") },
                                )
                                FilterChip(
                                    selected = chip == "month",
                                    onClick = { from = today.withDayOfMonth(1).toString(); to = today.toString(); load() },
                                    label = { Text("This month") },
                                )
                                FilterChip(
                                    selected = chip == "last",
                                    onClick = {
                                        from = last.withDayOfMonth(1).toString()
                                        to = last.withDayOfMonth(last.lengthOfMonth()).toString()
                                        load()
                                    },
                                    label = { Text("Last month") },
                                )
                            }
                        }
                        RepFlow {
                            // Disabled while a report or insights request is in flight, so runs do
                            // not overlap.
                            Button(onClick = { load() }, enabled = !busy && !aiBusy) { Text("Run") }
                            RepAiPill(aiBusy, data != null) {
                                aiBusy = true
                                scope.launch { ScreenInsightsTask(token, r, toState, fromState, partyState, itemState, insightsState, aiBusyState).run() }
                            }
                        }
                    }
                    if (gst != null) {
                        Spacer(Modifier.width(8.dp))
                        RepKpiCard(
                            listOf(
                                stringResource(R.string.rep_total_taxable) to "\u20b9 " + inrMoney(gst.first, inr),
                                stringResource(R.string.rep_total_tax) to "\u20b9 " + inrMoney(gst.second, inr),
                            )
                        )
                    }
                }
            }

            if (!insights.isNullOrEmpty()) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFF7C3AED).copy(alpha = 0.08f),
                ) {
                    insightsSection(insightsState)
                }
            }
            if (r == "gstr2") {
                HopGstr2bMatch(token, from, to)
            }
            err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (busy) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.height(20.dp).width(20.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.rep_loading))
                }
            }

            data?.let { body ->
                val onDrill: (String, String) -> Unit = { k, p ->
                    cameFrom = key
                    party = p to p
                    key = k
                    load()
                }
                val onDrillItem: ((Long, String) -> Unit)? =
                    if (r in setOf("stock_summary", "low_stock", "stock_detail")) {
                        { id, nm ->
                            cameFrom = key
                            // The party is cleared so the movement query is filtered by item only.
                            party = null; item = id to nm; key = "stock_movement"
                            load()
                        }
                    } else null
                // These drills go through HopMode.openReport and the effect above, not a direct
                // key change, so cameFrom is not set.
                val onDrillParty: ((String) -> Unit)? =
                    if (r in setOf("trial_balance", "balance_sheet")) {
                        { k -> HopMode.openReport.value = k }
                    } else null
                HopReportBody(
                    data = body, inr = inr,
                    onOpenDoc = onOpenDoc,
                    onOpenParty = onDrill,
                    onOpenItem = onDrillItem,
                    onOpenAccount = onDrillParty,
                    reportTitle = title,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    picker?.let { which ->
        var query by remember(which) { mutableStateOf("") }
        // Item ids become strings so one list serves both pickers. The click handler converts them
        // back with toLong.
        val list = if (which == "party") parties else items.map { it.first.toString() to it.second }
        AlertDialog(
            onDismissRequest = { picker = null },
            confirmButton = { TextButton(onClick = { picker = null }) { Text("Close") } },
            title = { Text(if (which == "party") "Select party" else "Select item") },
            text = {
                Column {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    LazyColumn(Modifier.fillMaxWidth().height(360.dp)) {
                        items(list.filter { it.second.contains(query, ignoreCase = true) }) { opt ->
                            Text(opt.second, modifier = Modifier.fillMaxWidth().clickable {
                                // Choosing an option reruns the report right away with the new
                                // selection.
                                if (which == "party") party = opt else item = opt.first.toLong() to opt.second
                                picker = null
                                load()
                            }.padding(12.dp))
                        }
                    }
                }
            },
        )
    }
}

/**
 * Returns the coroutine body that fetches AI insights for the current filters. The finally block
 * clears aiBusy whether the fetch succeeds or throws, so it is released on every path.
 */
private fun aiInsightsBlock(
    token: String, key: String,
    from: MutableState<String>, to: MutableState<String>,
    party: MutableState<Pair<String, String>?>,
    item: MutableState<Pair<Long, String>?>,
    insights: MutableState<List<String>?>,
    aiBusy: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    try {
        // Blank date fields become null, and an unselected party or item gives a null id.
        val filters = HopReportFilters(
            fromDate = from.value.ifBlank { null },
            toDate = to.value.ifBlank { null },
            partyId = party.value?.first,
            itemId = item.value?.first,
        )
        insights.value = HopReportsApi.fetchAiInsights(token, key, filters)
    } finally { aiBusy.value = false }
}

/** AI insights card: a title, one bullet line per insight, and a disclaimer. */
@Composable
private fun insightsSection(insightsState: MutableState<List<String>?>) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("✨ " + stringResource(R.string.rep_ai_insights), fontWeight = FontWeight.Bold)
        // One bullet per insight, in list order.
        for (i in readInsights(insightsState)) Text("• $i", style = MaterialTheme.typography.bodySmall)
        Text(
            stringResource(R.string.rep_ai_can_be_wrong),
            color = Color.Gray,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

private fun readQuery(queryState: MutableState<String>): String = queryState.value
private fun writeQuery(queryState: MutableState<String>, s: String) { queryState.value = s }
private fun onLoadClick(
    scope: kotlinx.coroutines.CoroutineScope, keyState: MutableState<String?>, insightsState: MutableState<List<String>?>, partyState: MutableState<Pair<String, String>?>,
    dataState: MutableState<JsonElement?>, errState: MutableState<String?>, itemState: MutableState<Pair<Long, String>?>,
    busyState: MutableState<Boolean>, token: String, toState: MutableState<String>, fromState: MutableState<String>,
) = loadReport(scope, keyState, insightsState, partyState, dataState, errState, itemState, busyState, token, toState, fromState)

private fun onAiInsightsClick(
    scope: kotlinx.coroutines.CoroutineScope, aiBusyState: MutableState<Boolean>, token: String, key: String,
    fromState: MutableState<String>, toState: MutableState<String>, partyState: MutableState<Pair<String, String>?>,
    itemState: MutableState<Pair<Long, String>?>, insightsState: MutableState<List<String>?>,
) {
    // Busy is set here, before launch, and cleared only by the launched block's finally.
    writeAiBusy(aiBusyState, true)
    scope.launch(
        block = aiInsightsBlock(token, key, fromState, toState, partyState, itemState, insightsState, aiBusyState)
    )
}

private fun onPickerDismiss(pickerState: MutableState<String?>) = writePicker(pickerState, null)

private fun onPartyPicked(
    keyState: MutableState<String?>, partyState: MutableState<Pair<String, String>?>,
    cameFromState: MutableState<Pair<String, Pair<String, String>?>?>,
    dataState: MutableState<JsonElement?>, scope: kotlinx.coroutines.CoroutineScope,
    insightsState: MutableState<List<String>?>, errState: MutableState<String?>, itemState: MutableState<Pair<Long, String>?>,
    busyState: MutableState<Boolean>, token: String, toState: MutableState<String>, fromState: MutableState<String>,
    id: String, name: String,
) {
    // The current key and party are saved before the party is overwritten; writing them after
    // would save the new party. A null key is saved as "".
    writeCameFrom(cameFromState, (readKey(keyState) ?: "") to readParty(partyState))
    // Clearing data before loading keeps the previous report from showing under the new key.
    writeParty(partyState, id to name); writeKey(keyState, "party_statement"); writeData(dataState, null)
    loadReport(scope, keyState, insightsState, partyState, dataState, errState, itemState, busyState, token, toState, fromState)
}

private fun onItemPicked(
    keyState: MutableState<String?>, partyState: MutableState<Pair<String, String>?>,
    cameFromState: MutableState<Pair<String, Pair<String, String>?>?>,
    itemState: MutableState<Pair<Long, String>?>, dataState: MutableState<JsonElement?>,
    scope: kotlinx.coroutines.CoroutineScope, insightsState: MutableState<List<String>?>,
    errState: MutableState<String?>, busyState: MutableState<Boolean>, token: String,
    toState: MutableState<String>, fromState: MutableState<String>, pid: Long, name: String,
) {
    // Same order as for a party. The saved pair holds the key and the party, not the previous
    // item.
    writeCameFrom(cameFromState, (readKey(keyState) ?: "") to readParty(partyState))
    // The item id is the Long pid, while a party id is a String.
    writeItem(itemState, pid to name); writeKey(keyState, "stock_movement"); writeData(dataState, null)
    loadReport(scope, keyState, insightsState, partyState, dataState, errState, itemState, busyState, token, toState, fromState)
}

private fun onAccountClick(acct: String) {
    // The account reaches the account statements report through HopMode.focusAccountQuery, which
    // is set before navigate changes.
    HopMode.focusAccountQuery.value = acct
    HopMode.navigate.value = "account_statements"
}

/**
 * Any value other than "party", null-free strings included, shows the item title.
 */
@Composable
private fun pickerTitle(which: String) { Text(if (which == "party") "Choose party" else "Choose item") }

// Search field plus a scrollable list of party or item choices; picking one reloads the report.
@Composable
private fun Picker(q: MutableState<String>, which: String, options: List<Pair<String, String>>, key: MutableState<String>,
    party: MutableState<Pair<String, String>?>, picker: MutableState<String?>,
    scope: CoroutineScope, insights: MutableState<JsonElement?>,
    data: MutableState<JsonElement?>, err: MutableState<String?>,
    item: MutableState<Pair<Long, String>?>, busy: MutableState<Boolean>,
    token: String, to: MutableState<String>, from: MutableState<String>) {
    // Only the display name (second) is matched, ignoring case, and a blank query lists
    // everything. At most 300 matches are drawn. "Loading…" appears only while options is empty,
    // so a query matching nothing shows an empty list.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { OutlinedTextField(value = q.value, onValueChange = { q.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(text = "Search") }, singleLine = true); Column(modifier = Modifier.height(320.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { if (which == "party") {
        // Reports that need a specific party don't offer "All parties"
        if (key.value !in NEEDS_PARTY) { Text(text = "All parties", modifier = Modifier.fillMaxWidth().clickable(onClick = {
            // A null party means the report covers all parties.
            party.value = null
            picker.value=null
            load(scope, key, insights, party, data, err, item, busy, token, to, from)
        }).padding(10.dp)) }
    }; options.filter({ q.value.isBlank() || it.second.contains(q.value, ignoreCase=true) }).take(300).forEach({ pair -> Text(text = pair.second, modifier = Modifier.fillMaxWidth().clickable(onClick = {
        if (which == "party") {
            party.value = pair
            picker.value=null
        } else {
            item.value = pair.first.toLong() to pair.second
            picker.value=null
        }
        // Runs after the selection is stored, so load reads the newly picked party or item.
        load(scope, key, insights, party, data, err, item, busy, token, to, from)
    }).padding(10.dp)) }); if (options.isEmpty()) { Text(text = "Loading…", modifier = Modifier.padding(10.dp), color = Color.Gray) } } }
}

// State-holder forms of the report screen's steps, as the report pieces above call them.

/** The query of report [k] for the current range, party and item, as the report screen builds it. */
private fun query(
    to: MutableState<String>, from: MutableState<String>,
    party: MutableState<Pair<String, String>?>, item: MutableState<Pair<Long, String>?>, k: String,
): String = buildList {
    if (k !in NO_DATES) {
        party.value?.let { add("party=${java.net.URLEncoder.encode(it.first, "UTF-8")}") }
        if (k == "day_book") add("date=${to.value}")
        else if (k in AS_OF) add("as_of=${to.value}")
        else { add("from=${from.value}"); add("to=${to.value}") }
        if (k in NEEDS_ITEM) item.value?.let { add("product_id=${it.first}") }
    }
}.joinToString("&")

/** Runs report [k] into [data]; [busy] is up meanwhile and a failure lands in [err]. */
private fun runReport(
    scope: CoroutineScope, k: String, party: MutableState<Pair<String, String>?>, data: MutableState<JsonElement?>,
    err: MutableState<String?>, item: MutableState<Pair<Long, String>?>, busy: MutableState<Boolean>,
    token: String, to: MutableState<String>, from: MutableState<String>,
) {
    scope.launch {
        busy.value = true; err.value = null; data.value = null
        val q = query(to, from, party, item, k)
        try { data.value = HopJsonApi.get(token, "/api/v1/hop/reports/" + k + (if (q.isEmpty()) "" else "?$q")) }
        catch (e: Throwable) { err.value = e.message } finally { busy.value = false }
    }
}

/** Reruns the open report; a blank key is the reports home and loads nothing. */
private fun load(
    scope: CoroutineScope, key: MutableState<String>, insights: MutableState<JsonElement?>,
    party: MutableState<Pair<String, String>?>, data: MutableState<JsonElement?>, err: MutableState<String?>,
    item: MutableState<Pair<Long, String>?>, busy: MutableState<Boolean>, token: String,
    to: MutableState<String>, from: MutableState<String>,
) {
    val k = key.value.ifBlank { return }
    insights.value = null
    runReport(scope, k, party, data, err, item, busy, token, to, from)
}

private fun loadReport(
    scope: CoroutineScope, key: MutableState<String?>, insights: MutableState<List<String>?>,
    party: MutableState<Pair<String, String>?>, data: MutableState<JsonElement?>, err: MutableState<String?>,
    item: MutableState<Pair<Long, String>?>, busy: MutableState<Boolean>, token: String,
    to: MutableState<String>, from: MutableState<String>,
) {
    val k = key.value ?: return
    insights.value = null
    runReport(scope, k, party, data, err, item, busy, token, to, from)
}

/** Back to the report this one was drilled from, else to the reports home. */
private fun goBack(
    cameFrom: MutableState<String?>, key: MutableState<String>, party: MutableState<Pair<String, String>?>,
    data: MutableState<JsonElement?>, err: MutableState<String?>, scope: CoroutineScope,
    insights: MutableState<JsonElement?>, item: MutableState<Pair<Long, String>?>, busy: MutableState<Boolean>,
    token: String, to: MutableState<String>, from: MutableState<String>,
) {
    val back = cameFrom.value
    cameFrom.value = null
    if (back != null) {
        key.value = back; party.value = null; data.value = null; err.value = null
        load(scope, key, insights, party, data, err, item, busy, token, to, from)
    } else { key.value = ""; data.value = null }
}

/** AI insights on report [k] under the current filters; a failure leaves them as they were. */
private fun runAi(
    scope: CoroutineScope, aiBusy: MutableState<Boolean>, token: String, k: String,
    to: MutableState<String>, from: MutableState<String>, party: MutableState<Pair<String, String>?>,
    item: MutableState<Pair<Long, String>?>, insights: MutableState<JsonElement?>,
) {
    aiBusy.value = true
    scope.launch {
        try {
            insights.value = HopReportsApi.utilAi(token, mapOf("action" to "explain", "report_key" to k,
                "from" to from.value.ifBlank { null }, "to" to to.value.ifBlank { null },
                "party" to party.value?.first, "product_id" to item.value?.first).filterValues { it != null })
        } catch (_: Throwable) {
        } finally { aiBusy.value = false }
    }
}

private fun setKey(s: MutableState<String>, v: String) { s.value = v }
private fun setData(s: MutableState<JsonElement?>, v: JsonElement?) { s.value = v }
private fun setTo(s: MutableState<String>, v: String) { s.value = v }
private fun setFrom(s: MutableState<String>, v: String) { s.value = v }
private fun setPicker(s: MutableState<String?>, v: String?) { s.value = v }
private fun partyOf(s: MutableState<Pair<String, String>?>) = s.value
private fun itemOf(s: MutableState<Pair<Long, String>?>) = s.value
private fun isBusy(s: MutableState<Boolean>) = s.value
private fun isAiBusy(s: MutableState<Boolean>) = s.value
private fun dataOf(s: MutableState<JsonElement?>) = s.value
private fun readInsights(s: MutableState<List<String>?>) = s.value.orEmpty()
private fun writeAiBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun writePicker(s: MutableState<String?>, v: String?) { s.value = v }
private fun readKey(s: MutableState<String?>) = s.value
private fun writeKey(s: MutableState<String?>, v: String?) { s.value = v }
private fun readParty(s: MutableState<Pair<String, String>?>) = s.value
private fun writeParty(s: MutableState<Pair<String, String>?>, v: Pair<String, String>?) { s.value = v }
private fun writeItem(s: MutableState<Pair<Long, String>?>, v: Pair<Long, String>?) { s.value = v }
private fun writeData(s: MutableState<JsonElement?>, v: JsonElement?) { s.value = v }
private fun writeCameFrom(s: MutableState<Pair<String, Pair<String, String>?>?>, v: Pair<String, Pair<String, String>?>?) { s.value = v }

/** The report screen's query of report [k] for the current range, party and item. */
internal fun hopReportsScreenQuery(
    to: MutableState<String>, from: MutableState<String>,
    party: MutableState<Pair<String, String>?>, item: MutableState<Pair<Long, String>?>, k: String,
): String = query(to, from, party, item, k)

/** The query of report [k] for a preset [period]: its first and last day (the year runs from 1 April). */
internal fun reportPreviewQuery(k: String, period: MutableState<Period>): String {
    val today = LocalDate.now()
    val fyStart = LocalDate.of(if (today.monthValue >= 4) today.year else today.year - 1, 4, 1)
    val (from, to) = when (period.value) {
        Period.FY -> fyStart to today
        Period.MONTH -> today.withDayOfMonth(1) to today
        Period.LAST_Q -> {
            val thisQ = today.withDayOfMonth(1).withMonth((today.monthValue - 1) / 3 * 3 + 1)
            thisQ.minusMonths(3) to thisQ.minusDays(1)
        }
        Period.LAST_FY -> fyStart.minusYears(1) to fyStart.minusDays(1)
        Period.TODAY -> today to today
        Period.YESTERDAY -> today.minusDays(1) to today.minusDays(1)
    }
    return when {
        k in NO_DATES -> ""
        k == "day_book" -> "date=$to"
        k in AS_OF -> "as_of=$to"
        else -> "from=$from&to=$to"
    }
}

/** The file type of an export format ("pdf", "xlsx", "csv"). */
internal fun reportMime(fmt: String): String = when (fmt) {
    "pdf" -> "application/pdf"
    "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    "csv" -> "text/csv"
    else -> "application/octet-stream"
}

/**
 * Downloads report [key] for [query] as a [fmt] file and offers it to share; null when it went
 * out, else the text to show.
 */
internal suspend fun shareReportFile(
    ctx: android.content.Context, token: String, key: String, title: String, query: String, fmt: String,
): String? = runCatching {
    val bytes = HopBinApi.bytes(token, "/api/v1/hop/reports/$key/export?format=$fmt" + (if (query.isEmpty()) "" else "&$query"))
    val name = title.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { key } + "." + fmt
    val file = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        java.io.File(java.io.File(ctx.cacheDir, "reports").apply { mkdirs() }, name).apply { writeBytes(bytes) }
    }
    val uri = androidx.core.content.FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
    ShareReportFileTask(ctx, title, fmt, uri).run()
    null
}.getOrElse { it.message ?: "Could not export" }
