package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * One SOA line item — a single transaction on the statement.
 */
data class StatementOfAccountLine(
    val date          : String? = null,
    @SerializedName("date_display") val dateDisplay : String? = null,
    val particulars   : String? = null,
    val type          : String? = null,
    val debit         : Double? = null,
    val credit        : Double? = null,
    val balance       : Double? = null,
    val signed        : Double? = null,
    val reference     : String? = null,
    val assignment    : String? = null,
    val text          : String? = null,
)
