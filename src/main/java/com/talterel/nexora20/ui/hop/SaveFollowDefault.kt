package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

suspend fun saveFollowDefault(
    token: String,
    articleId: Int,
    onSaved: (JsonObject?) -> Unit,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // onSaved always gets null, never the response; failures only set err.
    runCatching {
        HopJsonApi.post(
            token,
            "/api/v1/hop/dist/terms-book/article/$articleId",
            mapOf("follow_default" to true),
        )
    }
        .onSuccess { onSaved(null) }
        .onFailure { err.value = it.message }
    // Cleared after success or failure alike.
    busy.value = false
}
