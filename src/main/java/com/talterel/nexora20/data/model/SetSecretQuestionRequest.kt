package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys are fixed by annotation, so renaming properties changes no keys.
 */
data class SetSecretQuestionRequest(
    @SerializedName("secret_question")
    val secretQuestion: String,
    @SerializedName("secret_answer")
    val secretAnswer: String
)
