package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class FoSuggestedDistributor(
    val id: Long? = null,
    val name: String? = null,
    @SerializedName("firm_name") val firmName: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("match_reason") val matchReason: String? = null
) {
    /**
     * Blank names are skipped like nulls. With no usable name and no id, the label is "Distributor
     * #?".
     */
    fun label(): String =
        displayName?.takeIf { it.isNotBlank() }
            ?: firmName?.takeIf { it.isNotBlank() }
            ?: name?.takeIf { it.isNotBlank() }
            ?: "Distributor #${id ?: "?"}"
}
