package com.talterel.nexora20.ui.hop

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Helper mạng nhỏ cho lưới ảnh nhiều trang: gửi các trang lên bước Đọc hoá đơn.
internal suspend fun sendPages(kind: String, pages: List<Triple<ByteArray, String, String>>, token: String): JsonObject? =
    // Mỗi trang là 1 part tên "file".
    withContext(Dispatchers.IO) {
        val mp = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("kind", kind)
        pages.forEach { (b, mime, name) -> mp.addFormDataPart("file", name, b.toRequestBody(mime.toMediaType())) }
        val req = Request.Builder()
            .url(RetrofitClient.getBaseUrl().trimEnd('/') + "/api/v1/hop/ai/read-bill")
            .header("Authorization", "Bearer $token").post(mp.build()).build()
        // use closes the response on every path, including the throw below.
        RetrofitClient.helperClient(150).newCall(req).execute().use { resp ->
            val body = runCatching { JsonParser.parseString(resp.body?.string() ?: "").asJsonObject }.getOrNull() ?: JsonObject()
            // A 2xx reply with success false also fails. A body that cannot be parsed becomes an
            // empty object, so the HTTP-code message is used.
            if (!resp.isSuccessful || body["success"]?.asBoolean == false) {
                throw Exception(body.getAsJsonObject("error")?.get("message")?.asString ?: plainHttpError("Could not read it", resp.code))
            }
            // Null when the reply has no data object.
            body.getAsJsonObject("data")
        }
    }
