/*
 * Sends authenticated HTTP requests to paths under the app's base URL and returns the `data` part
 * of each JSON response. `get` and `delete` build requests with no body, while the public `post`,
 * `patch` and `put` overloads all go through `send`, which serializes the body to JSON first.
 * Every request method runs the same steps: a blocking OkHttp call on the IO dispatcher, lenient
 * parsing of the response, a shared failure check that throws `hopError`, and extraction of
 * `data`. All calls share one lazily built client.
 */
package com.talterel.nexora20.ui.hop

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.data.api.RetrofitClient
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Direct JSON calls to House of Prizm endpoints with Bearer auth. Responses
 * use the `{success, data, message}` envelope; the raw `data` element is
 * returned as [JsonElement] and the caller drills into the shape it expects.
 */
object HopJsonApi {

    /**
     * Built on the first request and then reused by every method in this object.
     */
    private val http: OkHttpClient by lazy { RetrofitClient.helperClient(90L) }

    /**
     * The token is sent as-is after "Bearer ", and the path is appended to the base URL with no
     * separator added.
     */
    suspend fun get(token: String, path: String): JsonElement = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(RetrofitClient.getBaseUrl() + path)
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        // `use` closes the response even when `hopError` is thrown; the body is read once into a
        // string because it can only be consumed once.
        http.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // An empty body, invalid JSON or a non-object root such as an array becomes an empty
            // object, so the check below still has a root to read.
            val root = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
                ?: JsonObject()
            // Throws on any non-2xx status, and also on a 2xx whose `success` is a primitive that
            // Gson reads as false. A missing or non-primitive `success` passes, so a 200 with an
            // empty body succeeds.
            if (!resp.isSuccessful || (root.get("success")?.takeIf { it.isJsonPrimitive }?.asBoolean == false)) {
                throw hopError(root, resp.code)
            }
            // A missing `data` yields an empty object, but `"data": null` returns Gson's JSON null
            // element, so callers may see either.
            root.get("data") ?: JsonObject()
        }
    }

    suspend fun delete(token: String, path: String): JsonElement = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(RetrofitClient.getBaseUrl() + path)
            .header("Authorization", "Bearer $token")
            .delete()
            .build()
        http.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            val root = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
                ?: JsonObject()
            if (!resp.isSuccessful || (root.get("success")?.takeIf { it.isJsonPrimitive }?.asBoolean == false)) {
                throw hopError(root, resp.code)
            }
            root.get("data") ?: JsonObject()
        }
    }


    /**
     * Map bodies are serialized by Gson in `send`.
     */
    suspend fun post(
        token: String,
        path: String,
        body: Map<String, Any?>
    ): JsonElement = send(token, path, body, "POST")

    /** POST with a body already built as a [JsonObject]. */
    suspend fun post(
        token: String,
        path: String,
        body: JsonObject
    ): JsonElement = send(token, path, body, "POST")

    suspend fun patch(
        token: String,
        path: String,
        body: Map<String, Any?>
    ): JsonElement = send(token, path, body, "PATCH")

    /** PUT with a body already built as a [JsonObject]. */
    suspend fun put(
        token: String,
        path: String,
        body: JsonObject
    ): JsonElement = send(token, path, body, "PUT")

    /**
     * PUT with a JSON body. Reusing [send].
     */
    suspend fun put(
        token: String,
        path: String,
        body: Map<String, Any?>
    ): JsonElement = send(token, path, body, "PUT")

    /**
     * `body` is either a Map or a JsonObject; both serialize to a JSON object string.
     */
    private suspend fun send(
        token: String,
        path: String,
        body: Any,
        method: String
    ): JsonElement = withContext(Dispatchers.IO) {
        // With a default Gson instance, Map entries whose value is null are left out of the JSON,
        // so a key mapped to null is not sent at all.
        val json = Gson().toJson(body)
        val type = "application/json".toMediaTypeOrNull()
        val req = Request.Builder()
            .url(RetrofitClient.getBaseUrl() + path)
            .header("Authorization", "Bearer $token")
            .method(method, RequestBody.create(type, json))
            .build()
        // Error and `data` handling match `get`, so every method reports failures the same way.
        http.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            val root = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
                ?: JsonObject()
            if (!resp.isSuccessful || (root.get("success")?.takeIf { it.isJsonPrimitive }?.asBoolean == false)) {
                throw hopError(root, resp.code)
            }
            root.get("data") ?: JsonObject()
        }
    }

    /**
     * Builds a PATCH directly rather than through `send`, but checks the response and extracts
     * `data` the same way.
     */
    private suspend fun patchOld(
        token: String,
        path: String,
        body: Map<String, Any?>
    ): JsonElement = withContext(Dispatchers.IO) {
        val json = Gson().toJson(body)
        val type = "application/json".toMediaTypeOrNull()
        val req = Request.Builder()
            .url(RetrofitClient.getBaseUrl() + path)
            .header("Authorization", "Bearer $token")
            .patch(RequestBody.create(type, json))
            .build()
        http.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            val root = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
                ?: JsonObject()
            if (!resp.isSuccessful || (root.get("success")?.takeIf { it.isJsonPrimitive }?.asBoolean == false)) {
                throw hopError(root, resp.code)
            }
            root.get("data") ?: JsonObject()
        }
    }
}
