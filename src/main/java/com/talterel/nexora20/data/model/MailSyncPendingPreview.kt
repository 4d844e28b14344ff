package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is optional. SerializedName maps the snake_case JSON keys, and a missing key leaves
 * its field null, so each reader needs a fallback.
 */
data class MailSyncPendingPreview(
    @SerializedName("suggested_distributor_id")
    val suggestedDistributorId: Long? = null,
    @SerializedName("suggested_distributor_name")
    val suggestedDistributorName: String? = null,
    @SerializedName("suggested_confidence_pct")
    val suggestedConfidencePct: Int? = null,
    @SerializedName("buyer_code")
    val buyerCode: String? = null,
    @SerializedName("buyer_name")
    val buyerName: String? = null,
    @SerializedName("buyer_gst")
    val buyerGst: String? = null,
    @SerializedName("order_ref_no")
    val orderRefNo: String? = null,
    @SerializedName("invoice_no")
    val invoiceNo: String? = null,
    @SerializedName("extracted_amount")
    val extractedAmount: Double? = null
)
