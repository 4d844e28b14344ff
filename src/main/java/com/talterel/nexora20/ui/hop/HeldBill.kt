package com.talterel.nexora20.ui.hop

/**
 * Default id and savedAt each read the clock separately at construction, so two bills built in the
 * same millisecond get the same id, and the two values can differ slightly. copy() keeps both
 * unless new values are passed.
 */
data class HeldBill(
    val id: String = System.currentTimeMillis().toString(),
    val txnType: Int = 1,
    val title: String = "",
    val savedAt: Long = System.currentTimeMillis(),
    val partyId: Long? = null,
    val partyName: String? = null,
    val txnDate: String = "",
    val poNumber: String = "",
    val poDate: String = "",
    val ewayNo: String = "",
    val vehicleNo: String = "",
    val transporter: String = "",
    val notes: String = "",
    val total: Double = 0.0,
    val lines: List<HeldLine> = emptyList(),
    val discountPct: String = "",
    val discountAmount: String = "",
    val shippingAmount: String = "",
    val shippingTaxPct: String? = null,
    val roundOff: String = "",
    val placeOfSupply: String = "",
    val reverseCharge: Boolean = false,
    val charges: List<HeldCharge> = emptyList(),
    val partyBillNo: String = "",
    val partyBillDate: String = "",
    val tcsPct: String = "",
    val tdsPct: String = "",
    val shipTo: String = "",
    val termsDays: Int? = null,
    val docTerms: String = "",
    val deliveryTerms: String = "",
    val txnTime: String = "",
    val cashMode: Boolean = false,
    val discountBeforeTax: Boolean? = null,
    val salespeople: List<HeldSalesperson>? = null,
)
