package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these from snake_case keys, and any missing key stays null.
 */
data class Party360FilledOrder(
    val id: Long?,
    val category: String?,
    val season: String?,
    @SerializedName("total_lines") val totalLines: Int?,
    @SerializedName("matched_lines") val matchedLines: Int?,
    @SerializedName("created_at") val createdAt: String?
)
