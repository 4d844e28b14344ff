package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each property maps a snake_case JSON key and is null when absent.
 */
data class NoSheetSavedRun(
    @SerializedName("run_id") val runId: Long? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    @SerializedName("rfa_label") val rfaLabel: String? = null,
    @SerializedName("so_count") val soCount: Int? = null,
)
