package com.talterel.nexora20.data.model

/**
 * Both fields default to null, so a body with neither key still parses. Check article for null
 * before using it.
 */
data class ArticleMasterDetailResponse(
    val article: ArticleMaster? = null,
    val error: String? = null
)
