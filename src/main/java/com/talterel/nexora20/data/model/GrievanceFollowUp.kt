package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * createdAt comes from "created_at" and stays a raw string, not parsed here.
 */
data class GrievanceFollowUp(
    val text: String? = null,
    @SerializedName("created_at")
    val createdAt: String? = null
)
