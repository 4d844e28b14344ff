package com.talterel.nexora20.ui.plan

import com.google.gson.annotations.SerializedName

/**
 * members and member_count are separate JSON keys. Missing counts read as zero, and a missing
 * team_limit as null.
 */
data class TeamRequest(
    val id: Long = 0,
    @SerializedName("company_id") val companyId: Long = 0,
    @SerializedName("company_name") val companyName: String? = null,
    val username: String? = null,
    val members: Int = 0,
    val note: String? = null,
    val status: String = "",
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("member_count") val memberCount: Int = 0,
    @SerializedName("team_limit") val teamLimit: Int? = null,
)
