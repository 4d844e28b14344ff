package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Nullable because Gson sets null when secret_question is missing.
 */
data class SecretQuestionHintData(
    @SerializedName("secret_question")
    val secretQuestion: String?
)
