package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** One TA Others line. */
data class TaOthersLine(
    val id: Long? = null,
    @SerializedName("line_name") val lineName: String? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    @SerializedName("amount_lakhs") val amountLakhs: Double? = null,
    @SerializedName("amount_rupees") val amountRupees: Double? = null,
    @SerializedName("amount_narration") val amountNarration: String? = null,
) {
    /** Display name — prefer a non-blank `lineName`, fall back to
     *  `distributorName`, then empty. */
    fun name(): String = lineName?.takeIf(String::isNotBlank)
        ?: distributorName.orEmpty()
}
