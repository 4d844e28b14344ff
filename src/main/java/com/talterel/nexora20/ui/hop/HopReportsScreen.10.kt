package com.talterel.nexora20.ui.hop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextStyle
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.talterel.nexora20.ui.viewmodels.core.plainHttpReason
import kotlinx.coroutines.CoroutineScope

// Turns a failed hop response body and its HTTP status into the exception shown to the user.
fun hopError(obj: JsonObject, code: Int): Exception {
    // A non-blank string primitive, or null.
    fun str(e: JsonElement?): String? =
        e?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    // The message is looked up in order: a nested error.message, then a top-level message, then
    // error itself as a plain string. Blank or non-string values are skipped.
    val msg = (obj.get("error") as? JsonObject)?.let { str(it.get("message")) }
        ?: str(obj.get("message"))
        ?: str(obj.get("error"))
    val needsConfirm = obj.get("requires_confirmation")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
    if (needsConfirm) {
        // Confirmation wins over the status code, so even a 409 with requires_confirmation true
        // becomes HopConfirmNeeded.
        return HopConfirmNeeded(msg ?: "Something similar is already saved. Save anyway?")
    }
    // A server message always beats the status-based text.
    return Exception(
        msg ?: when {
            code == 401 -> "Please log in again."
            code == 403 -> "You don't have permission for this. Ask the owner."
            code == 404 -> "Not found \u2014 it may have been deleted."
            code == 409 -> "This is already saved."
            code in 500..599 -> "Server problem \u2014 please try again in a minute."
            code == 0 -> "No internet."
            else -> plainHttpReason(code)
        }
    )
}

// Closes the picker.
@Composable
private fun pickerTextButton(picker: MutableState<String?>) {
    TextButton(
        onClick = { setPicker(picker, null) },
        content = {
            Text(
                text = "Nothing: page 1",
                style = TextStyle(),
            )
        }
    )
}

// Applies the row picked in the party or item picker, closes the picker and reloads.
private fun onItemPicked(
    which: String,
    id: String,
    name: String,
    party: MutableState<Pair<String, String>>,
    item: MutableState<Pair<Long, String>>,
    picker: MutableState<String?>,
    scope: CoroutineScope,
    key: MutableState<String>,
    insights: MutableState<Unit?>,
    data: MutableState<Map<*, *>>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    token: String,
    to: MutableState<String>,
    from: MutableState<String>,
) {
    // Any value other than "party" is treated as an item. A non-numeric id throws
    // NumberFormatException here, before the picker closes or the reload starts.
    if (which == "party") setParty(party, id to name) else setItem(item, id.toLong() to name)
    setPicker(picker, null)
    load(scope, key, insights, party, data, err, item, busy, token, to, from)
}
