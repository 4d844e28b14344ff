package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

// ── Samples ────────────────────────────────────────────────────────────────
data class HopCreateSampleRequest(
    @SerializedName("sample_name") val sampleName:      String? = null,
    val items:                         List<HopSampleItem>? = null,
    @SerializedName("customer_id") val customerId:      Long? = null,
    @SerializedName("sent_at") val sentAt:              String? = null,
    val courier:                       String? = null,
    @SerializedName("tracking_number") val trackingNumber: String? = null,
    val notes:                         String? = null
)
