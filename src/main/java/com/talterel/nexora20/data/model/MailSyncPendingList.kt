package com.talterel.nexora20.data.model

/**
 * Null when the payload carries no "items" field, so callers should handle null as well as an
 * empty list.
 */
data class MailSyncPendingList(
    val items: List<MailSyncPendingItem>? = null
)
