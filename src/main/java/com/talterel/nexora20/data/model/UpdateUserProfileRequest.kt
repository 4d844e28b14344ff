package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Null fields are left out of the body; password is sent only when a new one is set.
 */
data class UpdateUserProfileRequest(
    @SerializedName("username") val username: String,
    @SerializedName("email") val email: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("employee_id") val employeeId: String? = null,
    @SerializedName("password") val password: String? = null,
)
