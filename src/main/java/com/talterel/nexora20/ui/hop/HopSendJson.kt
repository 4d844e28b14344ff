package com.talterel.nexora20.ui.hop

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.data.api.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private val sendJsonHttp: OkHttpClient by lazy { RetrofitClient.helperClient(90L) }

/**
 * One JSON call with Bearer auth: [method] on [path] with [body] (none for GET/DELETE without a
 * body, "{}" for other methods). Returns the envelope's `data`; a failure throws [hopError].
 */
suspend fun hopSendJson(token: String, method: String, path: String, body: JsonObject? = null): JsonElement =
    withContext(Dispatchers.IO) {
        val type = "application/json".toMediaTypeOrNull()
        val rb = body?.toString()?.toRequestBody(type)
            ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody(type)
        val req = Request.Builder()
            .url(RetrofitClient.getBaseUrl() + path)
            .header("Authorization", "Bearer $token")
            .method(method, rb)
            .build()
        sendJsonHttp.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            val root = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
                ?: JsonObject()
            if (!resp.isSuccessful || (root.get("success")?.takeIf { it.isJsonPrimitive }?.asBoolean == false)) {
                throw hopError(root, resp.code)
            }
            root.get("data") ?: JsonObject()
        }
    }

/** GET [path]; the envelope's `data` object (empty when it is not an object). */
suspend fun hopGetJson(token: String, path: String): JsonObject =
    hopSendJson(token, "GET", path).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
