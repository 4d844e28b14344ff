package com.talterel.nexora20.ui.hop

internal suspend fun postDistPrincipal(token: String, id: Long, on: Boolean) {
    // Any failure is discarded; the caller gets neither a result nor an error.
    runCatching { HopJsonApi.post(token, "/api/v1/hop/dist/principals/$id", mapOf("on" to on)) }
}
