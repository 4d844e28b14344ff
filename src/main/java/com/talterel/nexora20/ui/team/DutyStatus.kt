package com.talterel.nexora20.ui.team

import com.google.gson.annotations.SerializedName

/**
 * Current duty state for the logged-in member.
 *
 * @param onDuty whether the user is currently checked in
 * @param startedAt ISO timestamp the current session began
 * @param pendingApproval true while the session is still awaiting approval
 */
data class DutyStatus(
    @SerializedName("on_duty") val onDuty: Boolean = false,
    @SerializedName("started_at") val startedAt: String? = null,
    @SerializedName("pending_approval") val pendingApproval: Boolean = false,
)
