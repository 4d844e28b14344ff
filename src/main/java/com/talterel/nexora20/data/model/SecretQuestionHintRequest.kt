package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class SecretQuestionHintRequest(
    @SerializedName("username") val username: String,
)
