package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** Billing configuration status (configured flag + entered values). */
data class BillingConfigStatus(
    @SerializedName("configured") val configured: Boolean = false,
    @SerializedName("mode") val mode: String? = null,
    @SerializedName("key_id") val keyId: String? = null,
    @SerializedName("key_secret") val keySecret: String? = null,
    @SerializedName("webhook_secret") val webhookSecret: String? = null
)
