package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.State
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import com.talterel.nexora20.data.api.RetrofitClient

internal suspend fun loadHisaabData(token: String, season: State<String?>): JsonObject? =
    withContext(Dispatchers.IO) {
        // Trimming the slash keeps the joined URL from having a double slash.
        val base = RetrofitClient.getBaseUrl().trimEnd('/')
        val selected = season.value
        // A null season leaves out the parameter. A value is form-encoded, so "a b" becomes "a+b".
        val query = if (selected == null) {
            ""
        } else {
            "?season=${
                URLEncoder.encode(
                    selected,
                    "UTF-8"
                )
            }"
        }
        val req = Request.Builder()
            .url("$base/api/v1/distributor-ledger$query")
            .header("Authorization", "Bearer $token")
            .build()
        hisaabHttp.newCall(req).execute().use { resp ->
            val body = resp.body?.string()
            // An empty or non-object body makes this throw on a success status.
            val root = if (resp.isSuccessful) {
                JsonParser.parseString(body ?: "").asJsonObject
            } else {
                runCatching { JsonParser.parseString(body ?: "").asJsonObject }.getOrNull()
            }
            if (!resp.isSuccessful) {
                throw IllegalStateException(
                    s(o(root, "error"), "message")
                        ?: plainHttpError("Load failed", resp.code)
                )
            }
            o(root, "data")
        }
    }

private val hisaabHttp by lazy { RetrofitClient.helperClient(60L, 15L) }

private fun o(root: JsonObject?, key: String): JsonObject? = root?.get(key)?.takeIf { it.isJsonObject }?.asJsonObject

private fun s(o: JsonObject?, key: String): String? =
    o?.get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString
