package com.talterel.nexora20.data.model

/**
 * filledOrderId is non-null, so it must always be supplied; compares may be empty.
 */
data class SoReplaceConfirmPrompt(
    val filledOrderId: Long,
    val compares: List<SoReplaceCompare>,
)
