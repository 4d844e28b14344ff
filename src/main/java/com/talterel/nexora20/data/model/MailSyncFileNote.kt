package com.talterel.nexora20.data.model

data class MailSyncFileNote(
    val filename: String? = null,
    val subject: String? = null,
    val reason: String? = null
)
