package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * A single row of the yearly overview.
 *
 * `target_rupees` / `achievement_rupees` may be absent; the Rupees value
 * is then derived from the Lakhs value by multiplying by 1,00,000.
 */
data class FyOverviewRow(
    val id: Long?,
    val fy: String?,
    val target: Double?,
    val achievement: Double?,
    val percentage: Double?,
    val unit: String?,
    @SerializedName("target_rupees") val targetRupees: Double? = null,
    @SerializedName("achievement_rupees") val achievementRupees: Double? = null,
    // Amount-in-words narration for the target / achievement amounts.
    @SerializedName("target_narration") val targetNarration: String? = null,
    @SerializedName("achievement_narration") val achievementNarration: String? = null,
    @SerializedName("input_unit") val inputUnit: String? = null,
    @SerializedName("summary_error") val summaryError: Boolean? = null,
    @SerializedName("target_source") val targetSource: String? = null,
    // Distributor target, as Lakhs and as Rupees.
    @SerializedName("distributor_target_lakhs") val distributorTargetLakhs: Double? = null,
    @SerializedName("distributor_target_rupees") val distributorTargetRupees: Double? = null,
    @SerializedName("distributor_target_narration") val distributorTargetNarration: String? = null,
    @SerializedName("active_source") val activeSource: String? = null,
    val channels: TaAchievementChannels? = null,
    @SerializedName("achievement_manual_channel") val achievementManualChannel: Double? = null,
    @SerializedName("achievement_so_channel") val achievementSoChannel: Double? = null,
    @SerializedName("achievement_ci_total") val achievementCiTotal: Double? = null
) {
    /** Effective Rupees value — server-supplied when present, else derived from Lakhs. */
    fun resolvedTargetRupees(): Double = targetRupees ?: (target ?: 0.0) * 100000.0
    /**
     * Elvis binds looser than multiplication, so a server Rupees value wins as is; otherwise Lakhs
     * is scaled, e.g. 2.5 Lakhs gives 250000.0. With both absent the result is 0.0, not null.
     */
    fun resolvedAchievementRupees(): Double = achievementRupees ?: (achievement ?: 0.0) * 100000.0
    /**
     * Same fallback for the distributor target, so a missing target and a zero target both resolve
     * to 0.0 and callers cannot tell them apart.
     */
    fun resolvedDistributorTargetRupees(): Double =
        distributorTargetRupees ?: (distributorTargetLakhs ?: 0.0) * 100000.0
}
