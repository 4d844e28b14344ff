package com.talterel.nexora20.ui.screens

/** Stored secondary sales for one distributor in one FY. [fromMonthly] tells whether the
 *  amount comes from a monthly value. */
data class TaSecondarySalesView(
    val amountRupees: Double,
    val fromMonthly: Boolean,
    /** Number of months summed (else 0). */
    val monthCount: Int = 0,
    /** Label of the latest contributing month, or null. */
    val throughMonthLabel: String? = null
)
