package com.talterel.nexora20.data.model

/**
 * Every field is nullable; a missing results key yields null, not an empty list.
 */
data class PaginatedResults<T>(
    val count: Int?,
    val page: Int?,
    val limit: Int?,
    val results: List<T>?
)
