package com.talterel.nexora20.ui.team

import com.google.gson.annotations.SerializedName

/** Duty window nested inside each member day. */
data class DutyWindow(
    @SerializedName("started_at") val startedAt: String? = null,
    @SerializedName("ended_at") val endedAt: String? = null,
)
