package com.talterel.nexora20.data.model

/**
 * Which records list a screen shows.
 *
 * [viewKey] identifies the list. [txnTypes] is a comma-separated list of the txn types
 * it holds; kinds without types are matched through [labelQ] instead. [createTxnType] is
 * the txn type used when creating a document from the list (null = no manual create).
 * [vendorParty] marks the kinds whose party is a vendor.
 */
enum class HopLedgerKind(
    val viewKey: String,
    val title: String,
    val numberLabel: String,
    val txnTypes: String? = null,
    val labelQ: String? = null,
    val emptyHint: String = "No records in this list.",
    val createTxnType: Int? = null,
    val vendorParty: Boolean = false,
    val createLabel: String = "New document",
) {
    /**
     * For single-type kinds, createTxnType repeats the one txnTypes value, so fromTxnType maps it
     * back to the same kind.
     */
    SALE_INVOICES("invoices", "Sale Invoices", "Invoice no", txnTypes = "1", createTxnType = 1, createLabel = "New invoice"),
    SALE_ESTIMATES("sale_estimates", "Estimate / Quotation", "Estimate no", txnTypes = "27", createTxnType = 27, createLabel = "New quotation"),
    SALE_PROFORMA("sale_proforma", "Proforma Invoice", "Proforma no", txnTypes = "83", createTxnType = 83, createLabel = "New proforma"),
    PAYMENTS("payments", "Payment-In", "Receipt no", txnTypes = "3", createTxnType = 3, createLabel = "New payment-in"),
    SALE_ORDERS("sale_orders", "Sale Order", "Order no", txnTypes = "65", createTxnType = 65, createLabel = "New sale order"),
    // Spans two txn types; new documents are created with the first one.
    SALE_CHALLAN("sale_challan", "Delivery Challan", "Challan no", txnTypes = "30,82", createTxnType = 30, createLabel = "New challan"),
    SALE_RETURNS("sale_returns", "Sale Return / Credit Note", "Credit note no", txnTypes = "21", createTxnType = 21, createLabel = "New credit note"),
    /**
     * Has no txn types, so rows are found by labelQ, and the null createTxnType turns off manual
     * create.
     */
    SALE_FA("sale_fa", "Sale FA", "FA no", labelQ = "fa", emptyHint = "No Sale FA records."),
    PURCHASE_BILLS("purchase_bills", "Purchase Bills", "Bill no", txnTypes = "2", createTxnType = 2, vendorParty = true, createLabel = "New purchase bill"),
    PURCHASE_PAYMENT_OUT("purchase_payment_out", "Payment-Out", "Voucher no", txnTypes = "4", createTxnType = 4, vendorParty = true, createLabel = "New payment-out"),
    PURCHASE_EXPENSES("purchase_expenses", "Expenses", "Expense no", txnTypes = "7", createTxnType = 7, vendorParty = true, createLabel = "New expense"),
    OTHER_INCOME("other_income", "Other Income", "Receipt no", txnTypes = "29", emptyHint = "No other income yet (rent received, interest, scrap sale…).", createTxnType = 29, createLabel = "New other income"),
    PURCHASE_ORDERS("purchase_orders", "Purchase Order", "PO no", txnTypes = "66", createTxnType = 66, vendorParty = true, createLabel = "New purchase order"),
    PURCHASE_RETURNS("purchase_returns", "Purchase Return / Dr. Note", "Return no", txnTypes = "16", createTxnType = 16, vendorParty = true, createLabel = "New debit note"),
    /**
     * Shares labelQ "fa" with SALE_FA; only viewKey tells the two apart.
     */
    PURCHASE_FA("purchase_fa", "Purchase FA", "FA no", labelQ = "fa"),
    JOURNAL("journal_entries", "Journal Entry", "Entry no", txnTypes = "81", createTxnType = 81, createLabel = "New journal"),
    ;

    /** True when documents of this kind can be created from the list. */
    val canManualCreate: Boolean get() = createTxnType != null

    companion object {
        /**
         * Returns null for an unknown key. View keys are unique, so at most one kind matches.
         */
        fun fromViewKey(key: String): HopLedgerKind? = entries.firstOrNull { it.viewKey == key }
        /**
         * Matches createTxnType only, not txnTypes. 82 and the FA kinds therefore resolve to null,
         * while 30 resolves to SALE_CHALLAN.
         */
        fun fromTxnType(txnType: Int): HopLedgerKind? = entries.firstOrNull { it.createTxnType == txnType }
    }
}
