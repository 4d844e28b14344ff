package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Holds the distributor's target and a separate fy_ target pair, and either one may be null on its
 * own.
 */
data class TaDistributorTargetSaveData(
    @SerializedName("distributor_name")
    val distributorName: String? = null,
    @SerializedName("target_rupees")
    val targetRupees: Double? = null,
    @SerializedName("target_narration")
    val targetNarration: String? = null,
    @SerializedName("fy_target_rupees")
    val fyTargetRupees: Double? = null,
    @SerializedName("fy_target_narration")
    val fyTargetNarration: String? = null,
)
