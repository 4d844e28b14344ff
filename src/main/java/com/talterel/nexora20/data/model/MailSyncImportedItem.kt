package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Missing is_duplicate and needs_confirmation default to false, but an explicit JSON null still
 * stays null.
 */
data class MailSyncImportedItem(
    val kind: String? = null,
    val filename: String? = null,
    @SerializedName("email_date") val emailDate: String? = null,
    @SerializedName("doc_no") val docNo: String? = null,
    @SerializedName("party_name") val partyName: String? = null,
    @SerializedName("is_duplicate") val isDuplicate: Boolean? = false,
    @SerializedName("needs_confirmation") val needsConfirmation: Boolean? = false
)
