package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Both units arrive as separate fields. One lakh is 100,000 rupees, so 2.5 lakhs is 250,000
 * rupees.
 */
data class TaMonthlyRow(
    @SerializedName("distributor_name") val distributorName: String? = null,
    val nick: String? = null,
    @SerializedName("amount_lakhs") val amountLakhs: Double? = null,
    @SerializedName("amount_rupees") val amountRupees: Double? = null,
    @SerializedName("amount_narration") val amountNarration: String? = null,
)
