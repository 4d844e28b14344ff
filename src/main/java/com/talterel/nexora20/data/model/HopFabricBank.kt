package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only "demo_fabrics" is renamed. The other keys must match the property names exactly, and any of
 * them may be null.
 */
data class HopFabricBank(
    @SerializedName("demo_fabrics") val demoFabrics: List<HopFabricSwatch>? = null,
    val catalogue: List<HopFabricSwatch>? = null,
    val engine: String? = null,
    val hint: String? = null
)
