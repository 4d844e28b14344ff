package com.talterel.nexora20.ui.hop

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Binary download and multipart upload helpers. */
object HopBinApi {
    private val http: OkHttpClient by lazy { RetrofitClient.helperClient(180) }
    /**
     * Trimming the trailing slash means a path starting with "/" joins with exactly one slash.
     */
    private fun url(path: String) = "${RetrofitClient.getBaseUrl().trimEnd('/')}$path"

    suspend fun bytes(token: String, path: String): ByteArray = withContext(Dispatchers.IO) {
        http.newCall(Request.Builder().url(url(path)).header("Authorization", "Bearer $token").get().build())
            .execute().use { r ->
                val b = r.body?.bytes() ?: ByteArray(0)
                // The body is read before the status check so a JSON "error.message" from the
                // server can be shown. A non-JSON body or a missing message falls back to the
                // generic text.
                if (!r.isSuccessful) throw Exception(
                    runCatching { JsonParser.parseString(String(b, Charsets.UTF_8)).asJsonObject
                        .getAsJsonObject("error")?.get("message")?.asString }.getOrNull()
                        ?: plainHttpError("Download failed", r.code)
                )
                b
            }
    }

    /** Multipart upload with one "file" part + optional form fields — returns the response "data" object. */
    suspend fun upload(token: String, path: String, data: ByteArray, name: String, mime: String, fields: Map<String, String> = emptyMap()): JsonObject =
        withContext(Dispatchers.IO) {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", name, data.toRequestBody(mime.toMediaTypeOrNull()))
            // Extra form fields follow the "file" part. Map keys are unique, so no field name
            // repeats.
            for ((k, v) in fields) body.addFormDataPart(k, v)
            http.newCall(Request.Builder().url(url(path)).header("Authorization", "Bearer $token").post(body.build()).build())
                .execute().use { r ->
                    val s = r.body?.string()
                    // An empty or non-object body becomes an empty object. Errors then get the
                    // generic text, and successes return an empty object.
                    val o = runCatching { JsonParser.parseString(s ?: "").asJsonObject }.getOrNull() ?: JsonObject()
                    if (!r.isSuccessful) throw Exception(o.getAsJsonObject("error")?.get("message")?.asString
                        ?: plainHttpError("Upload failed", r.code))
                    o.getAsJsonObject("data") ?: JsonObject()
                }
        }
}
