package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** Body for an account deletion request. */
data class DeleteAccountRequest(
    @SerializedName("password") val password: String
)
