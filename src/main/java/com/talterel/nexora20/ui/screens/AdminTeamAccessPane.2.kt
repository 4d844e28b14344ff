package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.ui.hop.hopSendJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small state getters and setters for the pane's delegated state, plus the
// helper that posts a request in a coroutine and updates message, error and
// reload state from the outcome.

private var MutableState<List<JsonObject>>.members: List<JsonObject>
    get() = value
    set(v) { value = v }

private var MutableState<List<JsonObject>>.requests: List<JsonObject>
    get() = value
    set(v) { value = v }

private var MutableState<String?>.err: String?
    get() = value
    set(v) { value = v }

private var MutableState<String>.msg: String
    get() = value
    set(v) { value = v }

/**
 * Each successful action adds one, so every success gives a new value.
 */
private var MutableState<Int>.reload: Int
    get() = value
    set(v) { value = v }

private var MutableState<String>.open: String
    get() = value
    set(v) { value = v }

private var MutableState<JsonObject>.resetFor: JsonObject
    get() = value
    set(v) { value = v }

private fun act(token: String?, scope: CoroutineScope, msg: MutableState<String>,
                err: MutableState<String?>, reload: MutableState<Int>,
                path: String, body: JsonObject, done: String) {
    // Without a token nothing is sent, and message, error and reload stay unchanged.
    if (token == null) return
    scope.launch {
        // A failure sets only the error, which is null if the exception has no message, so an
        // earlier success message stays.
        runCatching { hopSendJson(token, "POST", path, body) }
            .onSuccess { msg.value = done; err.value = null; reload.value = reload.value + 1 }
            .onFailure { err.value = it.message }
    }
}
