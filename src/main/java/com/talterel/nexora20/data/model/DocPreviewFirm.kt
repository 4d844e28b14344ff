package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Unannotated names must match JSON keys exactly. The bank and image fields read snake_case keys.
 * Every field is nullable, so partial firm records still parse.
 */
data class DocPreviewFirm(
    val name: String?,
    val address: String?,
    val phone: String?,
    val email: String?,
    val gstin: String?,
    val state: String?,
    val pan: String?,
    @SerializedName("bank_name") val bankName: String? = null,
    @SerializedName("bank_account") val bankAccount: String? = null,
    @SerializedName("bank_ifsc") val bankIfsc: String? = null,
    @SerializedName("bank_holder") val bankHolder: String? = null,
    @SerializedName("bank_branch") val bankBranch: String? = null,
    @SerializedName("logo_url") val logoUrl: String? = null,
    @SerializedName("signature_url") val signatureUrl: String? = null
)
