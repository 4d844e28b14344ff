package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field may be null, so a missing entries list arrives as null rather than empty.
 */
data class AutoMatchLogList(
    val entries: List<AutoMatchLogEntry>? = null,
    val count: Int? = null,
    @SerializedName("needs_attention_count") val needsAttentionCount: Int? = null,
)
