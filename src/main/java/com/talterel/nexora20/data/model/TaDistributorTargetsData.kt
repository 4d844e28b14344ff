package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a default, so Gson can use the no-arg constructor and any key
 * missing from the JSON stays null. rows and unit have no SerializedName, so their JSON keys match
 * the property names.
 */
data class TaDistributorTargetsData(
    @SerializedName("fy_label") val fyLabel: String? = null,
    @SerializedName("year_id") val yearId: Long? = null,
    @SerializedName("target_lakhs") val targetLakhs: Double? = null,
    @SerializedName("target_rupees") val targetRupees: Double? = null,
    @SerializedName("target_narration") val targetNarration: String? = null,
    @SerializedName("distributor_target_lakhs") val distributorTargetLakhs: Double? = null,
    @SerializedName("distributor_target_rupees") val distributorTargetRupees: Double? = null,
    @SerializedName("distributor_target_narration") val distributorTargetNarration: String? = null,
    @SerializedName("target_source") val targetSource: String? = null,
    val rows: List<TaDistributorTargetRow>? = null,
    val unit: String? = null,
    @SerializedName("input_unit") val inputUnit: String? = null,
    @SerializedName("others_name") val othersName: String? = null,
)
