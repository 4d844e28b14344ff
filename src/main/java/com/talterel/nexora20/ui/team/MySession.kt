package com.talterel.nexora20.ui.team

import com.google.gson.annotations.SerializedName

data class MySession(
    @SerializedName("started_at") val startedAt: String? = null,
    @SerializedName("ended_at")   val endedAt: String? = null,
    @SerializedName("end_ok")     val endOk: Boolean = false,
    val site: String? = null
)
