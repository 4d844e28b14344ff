package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * One answered question within a daily retailer status submission.
 */
data class DailyRetailerQa(
    @SerializedName("question_id")
    val questionId: Long? = null,
    val question: String? = null,
    val answer: String? = null
)
