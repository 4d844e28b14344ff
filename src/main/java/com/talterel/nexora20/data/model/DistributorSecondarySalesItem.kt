package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Months can appear both top-level and nested per fiscal year; nothing here merges them.
 */
data class DistributorSecondarySalesItem(
    @SerializedName("distributor_id") val distributorId: Long? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    val status: String? = null,
    @SerializedName("is_active") val isActive: Boolean? = true,
    @SerializedName("total_amount") val totalAmount: Double? = null,
    @SerializedName("fiscal_years") val fiscalYears: List<DistributorSecondarySalesFy>? = null,
    val months: List<DistributorSecondarySalesMonth>? = null,
) {
    /**
     * Active unless isActive is explicitly false or status equals "inactive" in any case; a null
     * isActive or status never deactivates.
     */
    val isActiveParty: Boolean
        get() = isActive != false && !status.equals("inactive", ignoreCase = true)
}
