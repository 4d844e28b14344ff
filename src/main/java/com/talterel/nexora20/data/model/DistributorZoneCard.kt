package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class DistributorZoneCard(
    val id: Long? = null,
    @SerializedName("distributor_code")
    val distributorCode: String? = null,
    val name: String? = null,
    val nick: String? = null,
    val city: String? = null,
    val zone: String? = null,
    val phone: String? = null,
    val status: String? = null,
    @SerializedName("is_active")
    val isActive: Boolean? = true,
    @SerializedName("primary_year")
    val primaryYear: DistributorZonePrimaryYear? = null,
    @SerializedName("secondary_year")
    val secondaryYear: DistributorZoneSecondaryYear? = null,
    @SerializedName("secondary_months")
    val secondaryMonths: List<DistributorZoneMonthAmount>? = null,
    @SerializedName("latest_secondary_month")
    val latestSecondaryMonth: DistributorZoneMonthAmount? = null,
    @SerializedName("important_feedbacks")
    val importantFeedbacks: List<DistributorZoneFeedback>? = null
) {
    /**
     * A null, empty or whitespace-only name shows as "Distributor"; " Acme " shows as "Acme".
     */
    fun displayName(): String = name.orEmpty().trim().ifBlank { "Distributor" }

    /**
     * Inactive only if isActive is false or status is "inactive" in any case; null values for both
     * count as active.
     */
    fun isActiveParty(): Boolean =
        isActive != false && status.orEmpty().equals("inactive", ignoreCase = true).not()
}
