package com.talterel.nexora20.data.repository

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

class AuthRepository {

    /**
     * Streams NDJSON progress from the analyze-stream endpoint. Falls back to the classic analyze
     * endpoint when the stream is unavailable, ends without a result, or the connection drops.
     */
    suspend fun analyzeSoPackWithProgress(
        filename: String,
        bytes: ByteArray,
        token: String,
        onProgress: (String) -> Unit,
    ): JsonObject = withContext(Dispatchers.IO) {
        // Matching ignores case, so "pack.PDF" maps to application/pdf. Any other extension is
        // sent as zip.
        val mime = when {
            filename.endsWith(".pdf", true) -> "application/pdf"
            filename.endsWith(".rar", true) -> "application/vnd.rar"
            else -> "application/zip"
        }.toMediaTypeOrNull()

        // Trimming the trailing slash keeps the joined URL from getting a double slash before
        // "api".
        val base = "https://app.example/".trimEnd('/')
        val streamClient = RetrofitClient.soPackAnalyzeClient()
        try {
            val formBody = bytes.toRequestBody(mime)
            val multipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", filename, formBody)
                .build()
            val request = Request.Builder()
                .url("$base/api/v1/order-fulfillment/so-pack/analyze-stream")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/x-ndjson, application/json")
                .post(multipart)
                .build()
            streamClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val errBody = response.body?.string().orEmpty()
                    val msg = parseFlaskError(errBody)
                        ?: plainHttpError("Analyze failed", response.code)
                    val code = parseFlaskErrorCode(errBody)
                    // Every 4xx, including 401 and 403, is raised as a business error with no
                    // retry. A 5xx or other failure skips to the classic endpoint below.
                    if (response.code == 401 || response.code == 403 || response.code in 400..499) {
                        throw SoPackBusinessException(msg, code)
                    }
                    return@use
                }
                val ct = response.header("Content-Type").orEmpty()
                val body = response.body
                // A response that is not NDJSON, or has no body, is treated as a stream without a
                // result.
                if (!ct.contains("ndjson", ignoreCase = true) || body == null) {
                    return@use
                }
                val source = body.source()
                var finalPayload: JsonObject? = null
                var errMsg: String? = null
                var errCode: String? = null
                // Reaching end of stream without a "done" or "error" leaves the loop and falls
                // through to the classic endpoint.
                while (true) {
                    val line = source.readUtf8Line() ?: break
                    val trimmed = line.trim()
                    if (trimmed.isEmpty()) continue
                    // Lines that are not JSON objects are skipped instead of failing the analysis.
                    val obj = try {
                        JsonParser.parseString(trimmed).asJsonObject
                    } catch (e: Exception) {
                        continue
                    }
                    when (obj.get("type")?.asString) {
                        "progress" -> {
                            obj.get("message")?.asString?.takeIf { it.isNotBlank() }?.let {
                                try {
                                    onProgress(it)
                                } catch (e: Exception) {
                                    // A failing progress callback must not abort the analysis.
                                }
                            }
                        }
                        "done" -> finalPayload = obj.getAsJsonObject("data")
                        "error" -> {
                            errMsg = obj.get("message")?.asString ?: "Analyze failed"
                            errCode = obj.get("code")?.asString
                        }
                    }
                    // Checked after every line, so the first "error" line ends the stream at once
                    // and the first "done" with data returns without reading further.
                    errMsg?.let { throw SoPackBusinessException(it, errCode) }
                    finalPayload?.let { return@withContext it }
                }
            }
        } catch (e: SoPackBusinessException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a dropped connection, falls through to the classic
            // endpoint. This callback is not wrapped, so an exception from it propagates.
            onProgress("Connection interrupted — finishing analyze…")
        }

        onProgress("Analyzing pack…")
        val formBody = bytes.toRequestBody(mime)
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", filename, formBody)
            .build()
        val request = Request.Builder()
            .url("$base/api/v1/order-fulfillment/so-pack/analyze")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .post(multipart)
            .build()
        streamClient.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val msg = parseFlaskError(bodyText) ?: plainHttpError("Analyze failed", response.code)
                throw SoPackBusinessException(msg, parseFlaskErrorCode(bodyText))
            }
            val root = try {
                JsonParser.parseString(bodyText).asJsonObject
            } catch (e: Exception) {
                throw SoPackBusinessException("Analyze returned invalid response")
            }
            // A missing "success" field counts as success. Only an explicit false is rejected.
            if (root.has("success") && !root.get("success").asBoolean) {
                throw SoPackBusinessException(parseFlaskError(bodyText) ?: "Analyze failed")
            }
            return@withContext root.getAsJsonObject("data")
                ?: throw SoPackBusinessException("Analyze response missing data")
        }
    }
}
