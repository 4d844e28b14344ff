package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun tokenFrom(ctx: Context): String = NexoraAppGraph.tokenManager(ctx).peekAccessToken().orEmpty()

private fun sendDraft(scope: CoroutineScope, err: MutableState<String?>, token: () -> String,
                      rv: MutableState<JsonObject?>, id: Int, body: Map<String, Any?>) {
    scope.launch {
        // Any earlier error is cleared before the post, so a message from a previous draft does
        // not stay on screen after a success.
        writeErr(err, null)
        // The token is read at send time inside the coroutine, not when the draft was built.
        runCatching { HopJsonApi.post(token(), "/api/v1/hop/wa/drafts/$id", body).asJsonObject }
            .onSuccess { writeRv(rv, it) }
            .onFailure { writeErr(err, it.message) }
    }
}

// Start the real import as a background upload.
private fun runImport(ctx: Context, err: MutableState<String?>, note: MutableState<String?>, p: WaPending) {
    writeErr(err, null)
    // The upload receives p directly, so clearing the shared pending value next does not take the
    // chat away from it.
    WaUpload.start(ctx, p)
    WaExpenses.pending.value = null
    writeNote(note, "Uploading in the background — you can close this or do other work")
}

// Known chats import straight away; a chat without a stored source first asks
// for the names to track.
private suspend fun beginSource(busy: MutableState<String?>, token: () -> String,
                                askSource: MutableState<WaPending?>, ctx: Context,
                                err: MutableState<String?>, note: MutableState<String?>, p: WaPending) {
    writeBusy(busy, "Opening ${p.chat}…")
    // A failed request is swallowed here rather than shown as an error. The chat is then treated
    // as unknown and the names prompt opens.
    val known = runCatching {
        // The chat name is form-encoded, so spaces become "+" and characters such as "&" cannot
        // split the query.
        HopJsonApi.get(token(), "/api/v1/hop/wa/source?chat=${URLEncoder.encode(p.chat, "UTF-8")}")
    }.getOrNull()                       // null json / empty object ⇒ unknown chat
    // The busy label is cleared before branching, so it goes away on both paths and also when the
    // request fails.
    writeBusy(busy, null)
    // Any reply other than null, JSON null or an empty object counts as a known chat. That
    // includes arrays and primitives, so such a chat imports without asking for names.
    val identified = known != null && !known.isJsonNull &&
        !(known.isJsonObject && known.asJsonObject.size() == 0)
    if (identified) runImport(ctx, err, note, p) else writeAskSource(askSource, p)
}

// File picker result: the picked files are handled in a coroutine.
private fun onPicked(scope: CoroutineScope, err: MutableState<String?>, note: MutableState<String?>,
                     busy: MutableState<String?>, ctx: Context, token: () -> String,
                     askSource: MutableState<WaPending?>, uris: List<Uri>) {
    // An empty result means nothing was picked, and no coroutine is started.
    if (uris.isEmpty()) return
    scope.launch { handlePicked(uris, err, note, busy, ctx, token, askSource) }
}

private fun onReviewed(rv: MutableState<JsonObject?>, updated: JsonObject) {
    writeRv(rv, updated)
}

private fun closeSheet() {
    WaExpenses.open.value = false
}

private fun launchPicker(picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
                         err: MutableState<String?>) {
    runCatching {
        picker.launch(arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream",
            "text/plain", "image/*"))
    }.onFailure { writeErr(err, "No file picker on this phone") }
}

// Accessors for the screen's state holders.
private fun readRv(state: MutableState<JsonObject?>): JsonObject? {
    return (state.value)
}

private fun writeRv(state: MutableState<JsonObject?>, value: JsonObject?) {
    state.value = (value)
}

private fun readBusy(state: MutableState<String?>): String? {
    return (state.value)
}

private fun writeBusy(state: MutableState<String?>, value: String?) {
    state.value = (value)
}

private fun readErr(state: MutableState<String?>): String? {
    return (state.value)
}

private fun writeErr(state: MutableState<String?>, value: String?) {
    state.value = (value)
}

private fun readNote(state: MutableState<String?>): String? {
    return (state.value)
}

private fun writeNote(state: MutableState<String?>, value: String?) {
    state.value = (value)
}

private fun readAskSource(state: MutableState<WaPending?>): WaPending? {
    return (state.value)
}

private fun writeAskSource(state: MutableState<WaPending?>, value: WaPending?) {
    state.value = (value)
}

private fun readOther(state: MutableState<Pair<JsonObject, JsonObject>?>): Pair<JsonObject, JsonObject>? {
    return (state.value)
}

private fun writeOther(state: MutableState<Pair<JsonObject, JsonObject>?>, value: Pair<JsonObject, JsonObject>?) {
    state.value = (value)
}

private fun readEdit(state: MutableState<JsonObject?>): JsonObject? {
    return (state.value)
}

private fun writeEdit(state: MutableState<JsonObject?>, value: JsonObject?) {
    state.value = (value)
}

private fun readSplit(state: MutableState<JsonObject?>): JsonObject? {
    return (state.value)
}

private fun writeSplit(state: MutableState<JsonObject?>, value: JsonObject?) {
    state.value = (value)
}

private fun readPaidFrom(state: MutableState<Int?>): Int? {
    return (state.value)
}

private fun writePaidFrom(state: MutableState<Int?>, value: Int?) {
    state.value = (value)
}

@Composable
private fun ExpenseTextLine(q: JsonObject) { Text(str(q, "text"), modifier = Modifier.padding(10.dp)) }
