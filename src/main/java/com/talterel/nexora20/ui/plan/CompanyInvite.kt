package com.talterel.nexora20.ui.plan

import com.google.gson.annotations.SerializedName

/**
 * Snake_case JSON keys map through SerializedName; an absent max_uses reads as 1.
 */
data class CompanyInvite(
    val code: String = "",
    val role: String = "",
    @SerializedName("max_uses") val maxUses: Int = 1,
    val uses: Int = 0,
    val status: String = "",
    @SerializedName("expires_at") val expiresAt: String? = null,
    val joined: List<InviteJoined> = emptyList(),
)
