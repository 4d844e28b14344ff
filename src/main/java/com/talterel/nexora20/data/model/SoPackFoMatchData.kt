package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, so any key the server leaves out reads as null.
 */
data class SoPackFoMatchData(
    @SerializedName("run_id") val runId: Long? = null,
    val run: OrderMatchRunSummary? = null,
    @SerializedName("revision_note") val revisionNote: String? = null,
    @SerializedName("so_pack_diagnosis") val soPackDiagnosis: SoPackDiagnosis? = null,
    @SerializedName("skipped_buyers") val skippedBuyers: List<String>? = null,
    @SerializedName("remaining_buyer_packs") val remainingBuyerPacks: List<RemainingBuyerPack>? = null,
)
