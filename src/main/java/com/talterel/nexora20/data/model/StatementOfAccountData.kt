package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Statement of account summary with its line items.
 *
 * Every field is optional, so callers must use `?.` and fall back to
 * "" / 0.0 / emptyList().
 */
data class StatementOfAccountData(
    @SerializedName("party_name")        val partyName      : String? = null,
    @SerializedName("account_no")        val accountNo      : String? = null,
    @SerializedName("period_from")       val periodFrom     : String? = null,
    @SerializedName("period_to")         val periodTo       : String? = null,
    @SerializedName("period_label")      val periodLabel    : String? = null,
    @SerializedName("total_sales")       val totalSales     : Double? = null,
    @SerializedName("total_payments")    val totalPayments  : Double? = null,
    @SerializedName("total_credit_notes") val totalCreditNotes: Double? = null,
    @SerializedName("closing_balance")   val closingBalance : Double? = null,
    @SerializedName("line_count")        val lineCount      : Int?    = null,
    val filename       : String? = null,
    /** Line-item transactions. */
    val lines          : List<StatementOfAccountLine>? = null,
)
