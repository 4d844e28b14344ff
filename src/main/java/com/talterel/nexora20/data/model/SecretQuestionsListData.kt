package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a missing "questions" key yields emptyList().
 */
data class SecretQuestionsListData(
    @SerializedName("questions")
    val questions: List<String> = emptyList()
)
