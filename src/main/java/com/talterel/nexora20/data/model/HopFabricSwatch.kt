package com.talterel.nexora20.data.model

/**
 * One fabric entry of the fabric bank; any field may be null.
 */
data class HopFabricSwatch(
    val id: Long? = null,
    val name: String? = null,
)
