package com.talterel.nexora20.ui.hop

import com.google.gson.JsonElement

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
