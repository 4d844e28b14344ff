package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class HopRecycleDoc(
    val id:         Long?   = null,
    @SerializedName("txn_label")   val txnLabel:   String? = null,
    @SerializedName("txn_number")  val txnNumber:  String? = null,
    @SerializedName("txn_date")    val txnDate:    String? = null,
    @SerializedName("party_name")  val partyName:  String? = null,
    @SerializedName("total_amount") val totalAmount: Double? = null,
    @SerializedName("deleted_at")  val deletedAt:  String? = null,
    @SerializedName("deleted_by")  val deletedBy:  String? = null
)
