package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-argument constructor exists, and Gson leaves keys missing
 * from the JSON at these values (id 0, onDuty false).
 */
data class TeamLiveMember(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("username") val username: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("on_duty") val onDuty: Boolean = false,
    @SerializedName("duty_started_at") val dutyStartedAt: String? = null,
    @SerializedName("last") val last: TeamLiveLocation? = null
) {
    /** Best label we have for this member: full name, then username, then the id. */
    fun displayName(): String =
        fullName?.takeIf { it.isNotBlank() }
            ?: username?.takeIf { it.isNotBlank() }
            ?: "Member #$id"
}
