package com.talterel.nexora20.ui.hop

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Token-explicit helper for the staff documents API: multipart upload + raw byte
 * download. Calls run on [Dispatchers.IO].
 *
 * Uses [RetrofitClient.helperClient] so the error body's `error.message` can be read
 * and surfaced as the failure reason.
 */
internal object StaffDocApi {
    fun url(sid: Long, did: Long? = null): String {
        // The trailing slash is trimmed so joining "/api" never yields a double slash.
        val base = RetrofitClient.getBaseUrl().trimEnd('/')
        // With no did this is the collection URL. For example, sid 7 gives .../staff/7/docs, and
        // did 3 gives .../staff/7/docs/3.
        val tail = if (did != null) "/$did" else ""
        return "$base/api/v1/hop/salary/staff/$sid/docs$tail"
    }

    val http by lazy { RetrofitClient.helperClient(90L) }

    /** `POST docs` (multipart `kind` + `file`). Throws with the backend's message on non-2xx. */
    suspend fun upload(
        token: String, sid: Long, kind: String, bytes: ByteArray, pdf: Boolean,
    ): JsonObject = withContext(Dispatchers.IO) {
        val mime = if (pdf) "application/pdf" else "image/jpeg"
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("kind", kind)
            .addFormDataPart("file", if (pdf) "doc.pdf" else "doc.jpg", bytes.toRequestBody(mime.toMediaTypeOrNull()))
            .build()
        // execute() blocks, which is why both calls run inside withContext(Dispatchers.IO).
        val resp = http.newCall(Request.Builder().url(url(sid))
            .header("Authorization", "Bearer $token").post(body).build()).execute()
        resp.use {
            // An empty or non-JSON body becomes an empty object. The error path then falls back to
            // plainHttpError.
            val raw = runCatching { JsonParser.parseString(it.body?.string() ?: "").asJsonObject }.getOrNull()
                ?: JsonObject()
            if (!it.isSuccessful) {
                // Prefer the backend's own error.message; fall back to a plain HTTP error.
                throw Exception(raw.getAsJsonObject("error")?.get("message")?.asString
                    ?: plainHttpError("Upload failed", it.code))
            }
            // A 2xx reply without "data" returns an empty object instead of throwing.
            raw.getAsJsonObject("data") ?: JsonObject()
        }
    }

    /** `GET docs/<did>` → raw bytes, or null on any failure. */
    suspend fun bytes(token: String, sid: Long, did: Long): ByteArray? = withContext(Dispatchers.IO) {
        // Network exceptions and non-2xx replies both end as null, so callers cannot tell them
        // apart.
        runCatching {
            http.newCall(Request.Builder().url(url(sid, did))
                .header("Authorization", "Bearer $token").get().build()).execute()
                .use { if (it.isSuccessful) it.body?.bytes() else null }
        }.getOrNull()
    }

    /** `PATCH docs/<did>` with the Verified mark. */
    suspend fun verify(token: String, sid: Long, did: Long, verified: Boolean) =
        HopJsonApi.patch(token, "/api/v1/hop/salary/staff/$sid/docs/$did", mapOf("verified" to verified))

    /** `DELETE docs/<did>`. */
    suspend fun remove(token: String, sid: Long, did: Long) =
        HopJsonApi.delete(token, "/api/v1/hop/salary/staff/$sid/docs/$did")

    /**
     * Downloads document [did] into the app's cache under the name of its stored [path] and
     * returns the file; throws when it can't be fetched.
     */
    fun download(ctx: android.content.Context, token: String, sid: Long, did: Long, path: String, mime: String): java.io.File {
        val b = http.newCall(Request.Builder().url(url(sid, did))
            .header("Authorization", "Bearer $token").get().build()).execute()
            .use { if (it.isSuccessful) it.body?.bytes() else null }
            ?: throw Exception("Could not open")
        val ext = if (mime == "application/pdf") ".pdf" else ".jpg"
        val name = path.substringAfterLast('/').ifBlank { "staffdoc_$did$ext" }
        return java.io.File(java.io.File(ctx.cacheDir, "ai-scan").apply { mkdirs() }, name).apply { writeBytes(b) }
    }
}
