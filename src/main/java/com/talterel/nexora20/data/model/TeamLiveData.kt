package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Members is non-null and defaults to an empty list rather than null.
 */
data class TeamLiveData(
    @SerializedName("members") val members: List<TeamLiveMember> = emptyList(),
)
