package com.talterel.nexora20.ui.screens

/**
 * Every field is held as text; discount starts at "0", GST at "5".
 */
data class CommLineRow(
    val id: Int,
    var itemName: String = "",
    var description: String = "",
    var qty: String = "",
    var unit: String = "MTR",    // defaults to MTR
    var rate: String = "",
    var discountPct: String = "0",
    var gstPct: String = "5",
)
