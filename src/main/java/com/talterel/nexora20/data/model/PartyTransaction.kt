package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable because Gson fills it from JSON keys without checking Kotlin
 * nullability. The defaults on the trailing fields only apply when this is built in Kotlin code.
 */
data class PartyTransaction(
    val id: Long?,
    @SerializedName("party_type") val partyType: String?,
    @SerializedName("party_id") val partyId: Long?,
    @SerializedName("party_name") val partyName: String?,
    @SerializedName("txn_type") val txnType: Int?,
    @SerializedName("txn_label") val txnLabel: String?,
    @SerializedName("txn_number") val txnNumber: String?,
    @SerializedName("txn_date") val txnDate: String?,
    @SerializedName("total_amount") val totalAmount: Double?,
    @SerializedName("balance_amount") val balanceAmount: Double?,
    @SerializedName("status_text") val statusText: String?,
    @SerializedName("notes") val notes: String?,
    @SerializedName("source_txn_id") val sourceTxnId: Long? = null,
    val collectable: Double? = null,
    @SerializedName("link_hint") val linkHint: HopLinkHint? = null,
    /** Display name of whoever made this entry; null when not provided. */
    @SerializedName("made_by_name") val madeByName: String? = null
)
