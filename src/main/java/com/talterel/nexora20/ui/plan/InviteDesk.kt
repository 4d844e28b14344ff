package com.talterel.nexora20.ui.plan

import com.google.gson.annotations.SerializedName

/**
 * Absent keys keep these defaults: every permission reads false except can_create, which reads
 * true; teamLimit and seatsLeft stay null.
 */
data class InviteDesk(
    @SerializedName("can_invite") val canInvite: Boolean = false,
    @SerializedName("can_manage") val canManage: Boolean = false,
    @SerializedName("plan_active") val planActive: Boolean = false,
    @SerializedName("can_create") val canCreate: Boolean = true,
    val roles: List<String> = emptyList(),
    @SerializedName("company_name") val companyName: String? = null,
    val invites: List<CompanyInvite> = emptyList(),
    @SerializedName("team_limit") val teamLimit: Int? = null,
    @SerializedName("member_count") val memberCount: Int = 0,
    @SerializedName("seats_left") val seatsLeft: Int? = null,
    @SerializedName("team_request") val teamRequest: TeamRequest? = null,
)
