package com.talterel.nexora20.data.model

/**
 * Payment-reminder text and its source.
 */
data class HopPaymentReminderData(
    val text: String? = null,
    val source: String? = null
)
