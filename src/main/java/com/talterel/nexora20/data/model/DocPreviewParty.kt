package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable because Gson leaves keys missing from the JSON null.
 */
data class DocPreviewParty(
    val name: String?,
    @SerializedName("billing_name") val billingName: String?,
    val address: String?,
    val gstin: String?,
    val state: String?,
    val phone: String?,
    val email: String?,
    @SerializedName("contact_person") val contactPerson: String?
)
