package com.talterel.nexora20.data.model

/**
 * Every field defaults to null, so keys missing from the response stay null.
 */
data class ArticleMasterManualCreateResponse(
    val status: String? = null,
    val created: Boolean? = null,
    val article: ArticleMaster? = null,
    val error: String? = null
)
