package com.talterel.nexora20.ui.guard

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Raw client for the guard endpoints.
object GuardApi {
    private val http by lazy { RetrofitClient.helperClient(60) }
    private val gson = Gson()

    private suspend fun call(token: String, method: String, path: String): JsonObject =
        withContext(Dispatchers.IO) {
            // Trimming the slash keeps exactly one slash before the path.
            val req = Request.Builder().url("${RetrofitClient.getBaseUrl().trimEnd('/')}/api/v1/guard$path")
                .header("Authorization", "Bearer $token")
            // Only "POST" sends an empty JSON object as body; any other method string is sent as
            // GET.
            when (method) {
                "POST" -> req.post("{}".toRequestBody("application/json".toMediaType()))
                else -> req.get()
            }
            http.newCall(req.build()).execute().use { resp ->
                val bodyTxt = resp.body?.string().orEmpty()
                // An empty or non-JSON body becomes an empty object, so the outcome then rests on
                // the HTTP status alone.
                val json = runCatching { gson.fromJson(bodyTxt, JsonObject::class.java) }.getOrNull() ?: JsonObject()
                // A missing or null "success" flag counts as success.
                val ok = resp.isSuccessful && (json.get("success")?.takeUnless { it.isJsonNull }?.asBoolean ?: true)
                if (!ok) {
                    val err = json.getAsJsonObject("error")
                    // Prefers the server's error message; otherwise a generic one carrying the
                    // HTTP code.
                    throw Exception(err?.get("message")?.asString ?: plainHttpError("Request failed", resp.code))
                }
                json
            }
        }

    suspend fun issues(token: String, business: String, status: String = "open"): GuardIssues {
        val data = call(token, "GET", "/issues?status=$status&business=$business")["data"]
        return gson.fromJson(data, GuardIssues::class.java)
    }

    suspend fun explain(token: String, business: String, id: Long): String =
        call(token, "GET", "/issues/$id/explain?business=$business").getAsJsonObject("data")["text"].asString

    suspend fun digest(token: String, business: String): String =
        call(token, "GET", "/digest?business=$business").getAsJsonObject("data")["text"].asString

    suspend fun setStatus(token: String, business: String, id: Long, action: String) {
        // The response is only checked for failure, which throws; its data is ignored.
        call(token, "POST", "/issues/$id/$action?business=$business")
    }
}
