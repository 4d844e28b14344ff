package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

internal suspend fun postCompanyChoice(
    token: String,
    job: Int,
    c: JsonObject,
    p: MutableState<JsonObject?>,
    checks: MutableState<JsonObject?>,
    err: MutableState<String?>,
    busy: MutableState<String?>,
) {
    runCatching {
        HopJsonApi.post(token, "/api/v1/hop/dist/bulk/$job/company",
            mapOf("vendor_id" to i(c, "id"))).asJsonObject
    }.onSuccess { setPreview(p, checks, it) }
        .onFailure { err.value = it.message }
    // Cleared after success and failure alike, so the busy marker never stays set once the request
    // ends.
    busy.value = null
}
