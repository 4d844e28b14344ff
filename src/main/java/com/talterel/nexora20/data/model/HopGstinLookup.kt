package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Result of GST registration lookup / format check.
 */
data class HopGstinLookup(
    val ok: Boolean? = null,
    @SerializedName("valid_format") val validFormat: Boolean? = null,
    val gstin: String? = null,
    val state: String? = null,
    val pan: String? = null,
    val company: String? = null,
    @SerializedName("billing_name") val billingName: String? = null,
    @SerializedName("trade_name") val tradeName: String? = null,
    @SerializedName("legal_name") val legalName: String? = null,
    val address: String? = null,
    @SerializedName("shipping_address") val shippingAddress: String? = null,
    val city: String? = null,
    val pincode: String? = null,
    @SerializedName("gst_type") val gstType: String? = null,
    @SerializedName("taxpayer_type") val taxpayerType: String? = null,
    val status: String? = null,
    val constitution: String? = null,
    @SerializedName("registration_date") val registrationDate: String? = null,
    @SerializedName("nature_of_business") val natureOfBusiness: String? = null,
    @SerializedName("einvoice_status") val einvoiceStatus: String? = null,
    val message: String? = null
)
