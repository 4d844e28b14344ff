package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * onDuty is non-null with a false default; startedAt and sessionId may be null.
 */
data class TeamDutyStatus(
    @SerializedName("on_duty") val onDuty: Boolean = false,
    @SerializedName("started_at") val startedAt: String? = null,
    @SerializedName("session_id") val sessionId: Long? = null,
)
