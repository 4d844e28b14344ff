package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

/** Replace the item being edited with the full item from a barcode lookup, or the article itself if none is found. */
suspend fun lookupEditingForArticle(token: String, article: JsonObject,
                                    editing: MutableState<JsonObject?>) {
    val code = s(article, "barcode") ?: s(article, "code") ?: ""
    // A null lookup falls back to the passed article, so editing is never set to null here.
    editing.value = HopBarcodeScan.lookup(token, code) ?: article
}
