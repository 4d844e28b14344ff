package com.talterel.nexora20.ui.team

import com.google.gson.annotations.SerializedName

/** An attendance request; {@link #name} falls back from a non-blank
 *  full_name to username, then to "". */
data class AttendanceRequest(
    val id: Long = 0, @SerializedName("user_id") val userId: Long = 0,
    val username: String? = null, @SerializedName("full_name") val fullName: String? = null,
    val kind: String = "",
    val note: String? = null,
    @SerializedName("approver_name") val approverName: String? = null,
    @SerializedName("distance_m") val distanceM: Int? = null,
    val status: String = "pending",
    val reply: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("started_at") val startedAt: String? = null,
    @SerializedName("ended_at") val endedAt: String? = null) {
    /**
     * Only full_name is checked for blank; a blank username is returned as is. For example,
     * full_name "  " with username null gives "", and full_name "" with username "ab" gives "ab".
     */
    val name: String get() = fullName?.takeIf { it.isNotBlank() } ?: username ?: ""
}
