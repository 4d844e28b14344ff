package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Company name, username, password and business category are required; null optional fields are
 * left out of the body.
 */
data class SignUpRequest(
    @SerializedName("company_name") val companyName: String,
    @SerializedName("name") val name: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
    @SerializedName("email") val email: String? = null,
    @SerializedName("business_category") val businessCategory: String,
    @SerializedName("security_question") val securityQuestion: String? = null,
    @SerializedName("security_answer") val securityAnswer: String? = null,
    @SerializedName("invite_code") val inviteCode: String? = null,
    @SerializedName("email_verification_code") val emailVerificationCode: String? = null,
)
