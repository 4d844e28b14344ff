package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

/** Replace the item being edited with the full detail from a barcode lookup, or the row itself if none is found. */
suspend fun lookupEditingForItem(token: String, item: JsonObject,
                                 editing: MutableState<JsonObject?>) {
    val code = s(item, "barcode") ?: s(item, "code") ?: ""
    // When the lookup returns nothing, the passed row is kept, so editing is never cleared here.
    editing.value = HopBarcodeScan.lookup(token, code) ?: item
}
