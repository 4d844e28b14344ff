package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Year and month are separate nullable Ints; timestamps stay raw, unparsed strings.
 */
data class DistributorSecondarySalesMonth(
    val id: Long? = null,
    val year: Int? = null,
    val month: Int? = null,
    val amount: Double? = null,
    val note: String? = null,
    @SerializedName("fy_label") val fyLabel: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
)
