package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Shared Hop state: the distributor switch and one-shot navigation requests
 * for Hop fact-row taps.
 */
object HopMode {
    /** Distributor mode — Hop chrome around a wholesale/distributor journey. */
    val distributor: MutableState<Boolean> = mutableStateOf(false)

    /** Bottom-tab route to open, e.g. "Reports" / "Customers" / "Home". */
    val navigate: MutableState<String?> = mutableStateOf(null)

    /** Seeds the Customers/Suppliers list search when [navigate] is one. */
    val focusAccountQuery: MutableState<String?> = mutableStateOf(null)

    /** Deep-links a bill number. */
    val openDoc: MutableState<Long?> = mutableStateOf(null)

    /** Opens Reports on this tab. */
    val openReport: MutableState<String?> = mutableStateOf(null)

    /** Opens the Bank Statement. */
    val openBankStatement: MutableState<Boolean> = mutableStateOf(false)

    /** Overdue ageing bucket to pre-filter to, e.g. "91-180d". */
    val overdueAge: MutableState<String?> = mutableStateOf(null)

    /** Opens a new-invoice sheet pre-filled for a customer/supplier.
     *  Triple = (kind, accountId, name). */
    val newDocFor: MutableState<Triple<String, Long, String>?> = mutableStateOf(null)
}
