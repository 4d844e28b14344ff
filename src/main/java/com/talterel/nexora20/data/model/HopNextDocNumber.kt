package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Both values may be null; txnNumber has no default, so Kotlin callers must always pass it.
 */
data class HopNextDocNumber(
    @SerializedName("txn_number") val txnNumber: String?,
    @SerializedName("txn_type") val txnType: Int? = null
)
