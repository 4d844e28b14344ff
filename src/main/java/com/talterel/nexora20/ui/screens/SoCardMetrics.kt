package com.talterel.nexora20.ui.screens

/** FO quantity, sold quantity and their difference, with the card's amount totals. */
internal data class SoCardMetrics(
    val foQty: Double,
    val soQty: Double,
    val deltaQty: Double,
    val foExmill: Double?,
    val netBeforeTax: Double?,
    val gst: Double?,
    val finalAmount: Double?,
    val articleLines: Int,
    val splitShareMode: Boolean = false
)
