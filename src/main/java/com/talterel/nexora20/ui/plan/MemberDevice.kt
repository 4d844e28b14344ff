package com.talterel.nexora20.ui.plan

/**
 * Every field is nullable and defaults to null, so partially filled entries can be built.
 */
data class MemberDevice(
    val device: String? = null,
    val since: String? = null,
    val status: String? = null,
)
