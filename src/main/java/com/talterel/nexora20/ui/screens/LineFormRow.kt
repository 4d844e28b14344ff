package com.talterel.nexora20.ui.screens

/** Per-line-item composer state. */
data class LineFormRow(
    val id: Int,
    var itemName: String = "",
    var qty: String = "1",
    var rate: String = "",
    var gstPct: String = "5",
    var custom: Map<String, String> = emptyMap(),
    var taxKind: String = "",
    var hsn: String = "",
    var freeQty: String = "",
    var unit: String = "",
    var cessPct: String = "",
    // Batches/Expiry.
    var batchNo: String = "",
    var expiry: String = "",
    // Serial No./Model No.
    var serialNo: String = "",
    var countQty: String = "",
    var modelNo: String = "",
    // Measures → Size.
    var size: String = "",
    // Manufacturing date and Disc %/Disc Rate.
    var mfgDate: String = "",
    var discPct: String = "",
    var discAmt: String = "",
    // Set per row when "With Tax" was ticked.
    var withTax: Boolean = false,
)
