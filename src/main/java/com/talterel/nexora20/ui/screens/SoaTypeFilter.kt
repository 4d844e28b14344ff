package com.talterel.nexora20.ui.screens

/**
 * Entry type filter options; [matchType] is null for [All].
 */
internal enum class SoaTypeFilter(val label: String, val matchType: String?) {
    All("All", null),
    /**
     * Labels and matchType strings differ; renaming a label leaves matchType unchanged.
     */
    Sales("Sales", "Sale Invoice"),
    Payments("Payments", "Payment Received"),
    CreditNotes("Credit notes", "Credit Note")
}
