package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

/** Resolve a match to an editable item: the full detail when its barcode
 *  resolves, else the match row itself. */
suspend fun lookupEditingForMatch(token: String, match: JsonObject,
                                  editing: MutableState<JsonObject?>) {
    val code = s(match, "barcode") ?: s(match, "code") ?: ""
    // Without a lookup result the match row itself is edited, so editing never becomes null.
    editing.value = HopBarcodeScan.lookup(token, code) ?: match
}
