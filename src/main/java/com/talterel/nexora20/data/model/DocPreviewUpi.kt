package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** UPI payment block of a document preview. */
data class DocPreviewUpi(
    @SerializedName(value = "upi_id") val upiId: String? = null,
    val amount: Double? = null,
    val link: String? = null,
    @SerializedName(value = "qr_png") val qrPng: String? = null,
)
