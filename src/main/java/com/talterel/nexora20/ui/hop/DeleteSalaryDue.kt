package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun deleteSalaryDue(
    token: String,
    due: JsonObject,
    onChanged: () -> Unit,
    undoing: MutableState<Pair<JsonObject, String>?>,
    error: MutableState<String?>,
) {
    // A missing or non-numeric id throws inside runCatching and is reported like a failed delete.
    runCatching {
        val id = due["id"].asLong
        HopJsonApi.delete(token, "/api/v1/hop/salary/dues/$id")
    }
        .onSuccess { undoing.value = null; onChanged() }
        .onFailure {
            error.value = it.message
            undoing.value = null
        }
}
