package com.talterel.nexora20.data.model

/**
 * Every field is nullable, so a row missing any key still parses; check before use.
 */
data class AskNexoraTroubleshootEntry(
    val id: Long? = null,
    @com.google.gson.annotations.SerializedName("query_text")
    val queryText: String? = null,
    @com.google.gson.annotations.SerializedName("hit_count")
    val hitCount: Int? = null,
    @com.google.gson.annotations.SerializedName("created_at")
    val createdAt: String? = null,
    @com.google.gson.annotations.SerializedName("last_seen_at")
    val lastSeenAt: String? = null,
)
