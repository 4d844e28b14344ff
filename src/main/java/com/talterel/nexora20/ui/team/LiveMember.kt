package com.talterel.nexora20.ui.team

import com.google.gson.annotations.SerializedName

/**
 * A member with duty flag and last known location.
 * [name] prefers a non-blank full name and falls back to the username.
 */
data class LiveMember(
    val id: Long = 0L,
    val username: String = "",
    @SerializedName("full_name") val fullName: String? = null,
    val role: String? = null,
    @SerializedName("on_duty") val onDuty: Boolean = false,
    @SerializedName("duty_started_at") val dutyStartedAt: String? = null,
    val last: LastPoint? = null,
) {
    /**
     * A whitespace-only full name such as "  " counts as missing; the username fallback defaults
     * to empty.
     */
    val name: String get() = fullName?.takeIf { it.isNotBlank() } ?: username
}
