package com.talterel.nexora20.data.model

/**
 * The business firm's own details, read and PATCHed whole. Every field is nullable, so partial
 * records still parse.
 */
data class HopFirmProfile(
    val name: String? = null,
    val gstin: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val email: String? = null,
)
