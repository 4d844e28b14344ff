package com.talterel.nexora20.ui.hop

import com.google.gson.JsonObject

suspend fun distCategoryGstFill(token: String, cat: String, msgState: androidx.compose.runtime.MutableState<String?>, dataState: androidx.compose.runtime.MutableState<JsonObject?>, errState: androidx.compose.runtime.MutableState<String?>, busyState: androidx.compose.runtime.MutableState<Boolean>) {
    runCatching {
        HopJsonApi.post(token, "/api/v1/hop/dist/category-gst/fill", mapOf("category" to cat)).asJsonObject
    }.onSuccess { res ->
        msgState.value = "GST filled on ${i(res, "filled")} articles of $cat"
        dataState.value = res
    }.onFailure { errState.value = it.message }
    // Cleared after both success and failure.
    busyState.value = false
}
