package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

/** Finds the articles matching a photo and stores them in [findMatches]; errors go to [bulkMsg]. */
internal suspend fun findArticlesByPhoto(
    token: String, jpg: ByteArray, findMatches: MutableState<List<JsonObject>>,
    bulkMsg: MutableState<String?>, photoBusy: MutableState<Boolean>
) {
    // On failure the earlier matches stay in findMatches.
    runCatching { HopPhotoProduct.match(token, jpg) }
        .onSuccess { r -> findMatches.value = r }
        .onFailure { bulkMsg.value = it.message }
    photoBusy.value = false   // reset on both branches
}
