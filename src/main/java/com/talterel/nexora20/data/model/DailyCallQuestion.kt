package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** A daily call question with its sort order. */
data class DailyCallQuestion(
    val id: Long? = null,
    val question: String? = null,
    @SerializedName("sort_order") val sortOrder: Int? = null,
)
