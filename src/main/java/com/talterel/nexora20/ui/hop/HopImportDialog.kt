package com.talterel.nexora20.ui.hop

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun pickImport(
    context: Context,
    uri: Uri,
    token: String,
    kind: String,
    data: MutableState<JsonObject?>,
    isItems: Boolean,
    update: MutableState<Boolean>,
    picked: MutableState<Set<Int>>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result = runCatching {
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: throw Exception("Could not open the file")
        val mime = context.contentResolver.getType(uri) ?: ""
        val name = when {
            // Any MIME type containing "sheet" or "excel" is uploaded as .xlsx; everything else,
            // including an unknown type, goes as .csv.
            mime.contains("sheet") || mime.contains("excel") -> "import.xlsx"
            else -> "import.csv"
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "file", name,
                bytes.toRequestBody("application/octet-stream".toMediaType()),
            ).build()
        importPost(token, "/api/v1/hop/import/$kind/preview", body)
    }
    result.onSuccess {
        data.value = it
        autoPick(data, isItems, update, picked)
    }.onFailure { err.value = it.message }
    // Cleared after both outcomes, because runCatching keeps failures from escaping.
    busy.value = false
}
