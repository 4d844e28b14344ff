package com.talterel.nexora20.ui.hop

/**
 * Every field stays unparsed text; qty defaults to "1", while the other numeric fields default to
 * empty strings.
 */
data class HeldLine(
    val itemName: String = "", val qty: String = "1", val rate: String = "",
    val gstPct: String = "", val hsn: String = "", val unit: String = "",
    val withTax: Boolean = false, val freeQty: String = "",
    val cessPct: String = "", val batchNo: String = "",
    val expiry: String = "", val serialNo: String = "",
    val countQty: String = "",
    // Model / size / manufacturing date
    val modelNo: String = "", val size: String = "", val mfgDate: String = "",
    val discPct: String = "", val discAmt: String = ""
)
