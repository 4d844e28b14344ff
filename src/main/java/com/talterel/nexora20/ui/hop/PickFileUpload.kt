package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Uploads the picked CSV statement to the match endpoint and applies the returned matches. */
suspend fun pickFileUpload(
    token: String,
    base: String,
    context: Context,
    uri: Uri,
    picked: MutableState<Set<Long>>,
    notInBooks: MutableState<JsonArray>,
    msg: MutableState<String>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // Reading goes on the IO dispatcher so the blocking stream read stays off the caller's
        // thread.
        val bytes = withContext(Dispatchers.IO) { readPickedBytes(context, uri) }
            ?: throw Exception("Could not open the file")
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "file", "statement.csv",
                bytes.toRequestBody("text/csv".toMediaType()),
            )
            .build()
        reconPost(token, "$base/match", body).asJsonObject
    }.onSuccess { data ->
        val matches = data.getAsJsonArray("matches")
        // This replaces the current ticks rather than adding to them; empty matches clear them
        // all.
        picked.value = matches.map { it.asJsonObject["entry_id"].asLong }.toSet()
        notInBooks.value = data.getAsJsonArray("not_in_books")
        msg.value = s(data, "summary").orEmpty() + " Check the ticks, then tap Save ticks."
    }.onFailure {
        err.value = it.message
    }
    // This runs after success or a caught failure, so busy is cleared either way.
    busy.value = false
}
