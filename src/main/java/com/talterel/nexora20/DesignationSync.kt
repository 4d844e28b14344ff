package com.talterel.nexora20

import android.content.Context

import com.talterel.nexora20.data.api.MyDesignation
import com.talterel.nexora20.ui.hop.HopJsonApi

/**
 * Caches the logged-in user's id and **designation** from /api/v1/me/profile.
 * Does nothing without an access token; a failed request is ignored, and
 * nothing is saved when the profile carries no id.
 */
suspend fun syncDesignation(appCtx: Context) {
    val tok = NexoraAppGraph.tokenManager(appCtx).peekAccessToken() ?: return
    val me = runCatching { HopJsonApi.get(tok, "/api/v1/me/profile").asJsonObject }.getOrNull() ?: return
    // A JSON null id counts as missing, because Gson throws when reading JsonNull as a number.
    val uid = me.get("id")?.takeUnless { it.isJsonNull }?.asLong
    // A missing or null designation is cached as an empty string.
    val desig = me.get("designation")?.takeUnless { it.isJsonNull }?.asString.orEmpty()
    if (uid != null) {
        MyDesignation.save(appCtx, uid, desig)
    }
}
