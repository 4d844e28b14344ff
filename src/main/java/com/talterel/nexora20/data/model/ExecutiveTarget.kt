package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Not every parameter has a default, so Gson bypasses the constructor and a missing has_target
 * gives null, not false.
 */
data class ExecutiveTarget(
    @SerializedName("has_target")
    val hasTarget: Boolean? = false,
    val label: String?,
    val target: Double?,
    val achievement: Double?,
    val percentage: Double?,
    val unit: String?
)
