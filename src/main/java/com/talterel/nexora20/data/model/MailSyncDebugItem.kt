package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson can use the no-arg constructor. Missing
 * matched_known_distributor or accepted then reads false, but an explicit JSON null still gives
 * null.
 */
data class MailSyncDebugItem(
    val subject: String? = null,
    val filename: String? = null,
    @SerializedName("classified_kind") val classifiedKind: String? = null,
    @SerializedName("ci_number_pattern_matched") val ciNumberPatternMatched: Boolean? = null,
    @SerializedName("own_gst") val ownGst: String? = null,
    @SerializedName("all_gsts_found") val allGstsFound: List<String>? = null,
    @SerializedName("buyer_gst") val buyerGst: String? = null,
    @SerializedName("matched_known_distributor") val matchedKnownDistributor: Boolean? = false,
    @SerializedName("distributor_name") val distributorName: String? = null,
    val accepted: Boolean? = false
)
