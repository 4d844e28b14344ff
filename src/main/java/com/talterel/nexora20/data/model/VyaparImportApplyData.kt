package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each counter is nullable, so a key the server omits reads as null, not zero. Handle null before
 * summing or showing totals. errors and summary_lines may likewise be null instead of empty lists.
 */
data class VyaparImportApplyData(
    @SerializedName("customers_created")   val customersCreated: Int? = null,
    @SerializedName("customers_skipped")   val customersSkipped: Int? = null,
    @SerializedName("vendors_created")     val vendorsCreated:   Int? = null,
    @SerializedName("vendors_skipped")     val vendorsSkipped:   Int? = null,
    @SerializedName("products_created")    val productsCreated:  Int? = null,
    @SerializedName("products_skipped")    val productsSkipped:  Int? = null,
    @SerializedName("invoices_created")    val invoicesCreated:  Int? = null,
    @SerializedName("invoices_updated")    val invoicesUpdated:  Int? = null,
    @SerializedName("payments_created")    val paymentsCreated:  Int? = null,
    @SerializedName("payments_skipped")    val paymentsSkipped:  Int? = null,
    @SerializedName("party_txns_created")  val partyTxnsCreated: Int? = null,
    @SerializedName("party_txns_skipped")  val partyTxnsSkipped: Int? = null,
    @SerializedName("party_fuzzy_matched") val partyFuzzyMatched: Int? = null,
    @SerializedName("errors")              val errors: List<String>? = null,
    @SerializedName("summary_lines")       val summaryLines: List<String>? = null,
)
