package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Since id has no default, there is no no-arg constructor and Gson bypasses the constructor. A
 * missing id reads as 0.
 */
data class MailSyncLogItem(
    val id: Long,
    @SerializedName("message_id") val messageId: String? = null,
    val source: String? = null,
    val kind: String? = null,
    val filename: String? = null,
    @SerializedName("doc_no") val docNo: String? = null,
    @SerializedName("party_name") val partyName: String? = null,
    val outcome: String? = null,
    @SerializedName("tracking_id") val trackingId: Long? = null,
    val detail: String? = null,
    @SerializedName("email_date") val emailDate: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
