package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun loadFollowingThenSave(
    start: JsonObject?,
    token: String,
    vendorId: Int,
    category: String,
    askFollowing: MutableState<Int>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    isDefault: Boolean,
    body: Map<String, String?>,
    articleId: Int,
    onSaved: (JsonObject?) -> Unit,
) {
    // Any lookup failure counts as zero followers, so saving proceeds without asking.
    val f = runCatching {
        // Encoded so spaces or '&' in the category stay one query value.
        val enc = URLEncoder.encode(category, "UTF-8")
        val j =
            HopJsonApi.get(token, "/api/v1/hop/dist/terms-book/$vendorId/default?category=$enc")
                .asJsonObject
        i(j, "following")
    }.getOrDefault(0)

    // An existing entry with followers needs confirmation before saving
    if (start != null && f > 0) {
        // Only raises the prompt; nothing is saved on this path.
        askFollowing.value = f
    } else {
        save(scope, busy, err, isDefault, token, vendorId, body, articleId, onSaved)
    }
}

/**
 * Saves a terms-book entry of vendor [vendorId]: the category default when [isDefault], else the
 * terms of article [articleId]. [onSaved] gets the saved entry.
 */
private fun save(
    scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>, isDefault: Boolean,
    token: String, vendorId: Int, body: Map<String, String?>, articleId: Int, onSaved: (JsonObject?) -> Unit,
) {
    busy.value = true; err.value = null
    scope.launch {
        runCatching {
            val path = if (isDefault) "/api/v1/hop/dist/terms-book/$vendorId/default"
            else "/api/v1/hop/dist/terms-book/$vendorId/articles/$articleId"
            HopJsonApi.post(token, path, body).let { if (it.isJsonObject) it.asJsonObject else null }
        }.onSuccess { onSaved(it) }.onFailure { err.value = it.message }
        busy.value = false
    }
}
