package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * isActive comes from "is_active". A null value means the key was absent, which is not the same as
 * false.
 */
data class GrievanceDistributorOption(
    val id: Long? = null,
    val name: String? = null,
    val nick: String? = null,
    val city: String? = null,
    val status: String? = null,
    @SerializedName("is_active")
    val isActive: Boolean? = null
)
