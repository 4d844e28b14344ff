package com.talterel.nexora20.ui.screens

/** An Edit-mode FY target — either a real distributor's target or the lumped "Others" bucket
 *  ([isOthers]). [secMonthlyRupees] holds the month-backed secondary total, [secMonthCount] how
 *  many months it covers, and [manualThroughMonth] the typed latest month, if any. */
data class TaEditTarget(
    val yearId: Long,
    val fyLabel: String,
    val distributorName: String,
    val isOthers: Boolean,
    val currentRupees: Double,
    val currentAchRupees: Double = 0.0,
    val currentSecRupees: Double = 0.0,
    val secFromMonthly: Boolean = false,
    val secMonthlyRupees: Double = 0.0,
    val secMonthCount: Int = 0,
    val manualThroughMonth: Int? = null,
    val isNew: Boolean = false
)
