package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class UpdateUserRoleRequest(
    @SerializedName("role") val role: String,
)
