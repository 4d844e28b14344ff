package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a null default, so a key missing from the JSON leaves it null.
 */
data class SoParentCandidate(
    @SerializedName("so_number") val soNumber: String? = null,
    @SerializedName("overlap_qty") val overlapQty: Double? = null,
    @SerializedName("overlap_materials") val overlapMaterials: Int? = null,
    @SerializedName("parent_qty") val parentQty: Double? = null,
    @SerializedName("new_qty") val newQty: Double? = null,
)
