package com.talterel.nexora20.ui.plan

import com.google.gson.annotations.SerializedName

/**
 * Snake_case keys map through SerializedName. Other property names must match the JSON keys
 * exactly.
 */
data class TeamMember(
    val id: Long = 0,
    val username: String = "",
    @SerializedName("full_name") val fullName: String? = null,
    val role: String? = null,
    @SerializedName("is_owner") val isOwner: Boolean = false,
    @SerializedName("is_me") val isMe: Boolean = false,
    val features: List<String>? = null,
    val blocked: Boolean = false,
    val device: MemberDevice? = null,
)
