package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** Update body for a call list row. */
data class CallListRowUpdateRequest(
    @SerializedName("call_status") val callStatus: String? = null,
    @SerializedName("call_statuses") val callStatuses: List<String>? = null,
    @SerializedName("profile_notes") val profileNotes: String? = null,
    @SerializedName("brands_carried") val brandsCarried: String? = null,
    @SerializedName("deals_in") val dealsIn: String? = null,
    @SerializedName("feedback_note") val feedbackNote: String? = null,
)
