package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Structured `error` object of a failed response; every field may be absent.
 */
data class ApiError(
    val code: String? = null,
    val message: String? = null,
    @SerializedName("so_numbers") val soNumbers: List<String>? = null,
)
