package com.talterel.nexora20.ui.screens

import android.content.Context
import android.net.Uri
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.hop.readUriBytes
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Raw HTTP for the credit-note add-flow (read the document → save it),
 * using OkHttp.
 */
object CreditNoteApi {

    data class Read(
        val fileToken: String?,
        val cnNo: String?,
        val cnDate: String?,
        val amount: Double?,
        val reason: String?,
        val message: String?,
    )

    private val http: OkHttpClient by lazy { RetrofitClient.helperClient(90) }

    private fun url(path: String) =
        RetrofitClient.getBaseUrl().trimEnd('/') + "/api/v1/distributor-ledger/credit-notes" + path

    private fun token(ctx: Context) =
        NexoraAppGraph.tokenManager(ctx).peekAccessToken()

    /**
     * Returns null for a missing key, a JSON null, a non-primitive value or a blank string, so
     * callers see one "no value" case.
     */
    private fun str(o: JsonObject, k: String): String? =
        o.get(k)?.takeIf { it.isJsonPrimitive && !it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }

    /** Upload the document to be read → suggested header fields + a file token. */
    suspend fun read(ctx: Context, uri: Uri): Read = withContext(Dispatchers.IO) {
        val t = token(ctx) ?: return@withContext Read(null, null, null, null, null, "Please log in again.")
        val cr = ctx.contentResolver
        // An unknown type is sent as PDF. Any type mentioning neither pdf nor png gets a .jpg file
        // name.
        val mime = cr.getType(uri) ?: "application/pdf"
        // The whole file is held in memory before upload.
        val bytes = readUriBytes(ctx, uri)
            ?: return@withContext Read(null, null, null, null, null, "Could not open the file.")
        val ext = when {
            mime.contains("pdf") -> "pdf"
            mime.contains("png") -> "png"
            else -> "jpg"
        }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "credit-note.$ext", bytes.toRequestBody(mime.toMediaType()))
            .build()
        val req = Request.Builder().url(url("/read"))
            .header("Authorization", "Bearer $t").post(body).build()
        // Any exception here, including a body that is not a JSON object, becomes the "Check the
        // internet" message rather than the server's error.
        runCatching {
            // The body is parsed before the status check, so an empty or non-JSON error body
            // throws and lands in the getOrElse fallback.
            http.newCall(req).execute().use { resp ->
                val root = JsonParser.parseString(resp.body?.string() ?: "").asJsonObject
                if (!resp.isSuccessful) {
                    val msg = root.getAsJsonObject("error")
                        ?.let { str(it, "message") } ?: plainHttpError("Upload failed", resp.code)
                    Read(null, null, null, null, null, msg)
                } else {
                    val data = root.getAsJsonObject("data")
                    // "fields" may be absent or not an object, and then every suggested field
                    // stays null.
                    val f = data.get("fields")?.takeIf { it.isJsonObject }?.asJsonObject
                    // An amount of zero or below becomes null. A non-numeric amount throws and is
                    // reported as an upload failure.
                    Read(
                        fileToken = str(data, "file_token"),
                        cnNo = f?.let { str(it, "cn_no") },
                        cnDate = f?.let { str(it, "cn_date") },
                        amount = f?.get("amount")?.takeIf { !it.isJsonNull }?.asDouble?.takeIf { it > 0 },
                        reason = f?.let { str(it, "reason") },
                        message = str(data, "message"),
                    )
                }
            }
        }.getOrElse { Read(null, null, null, null, null, "Upload failed. Check the internet.") }
    }

    /** Save a confirmed credit note. Returns null on success, else an error message. */
    suspend fun add(
        ctx: Context,
        distributorId: Long,
        season: String,
        category: String,
        amount: Double,
        cnNo: String,
        cnDate: String,
        reason: String,
        fileToken: String?,
    ): String? = withContext(Dispatchers.IO) {
        val t = token(ctx) ?: return@withContext "Please log in again."
        val body = JsonObject().apply {
            addProperty("distributor_id", distributorId)
            addProperty("season", season)
            addProperty("category", category)
            addProperty("amount", amount)
            addProperty("cn_no", cnNo)
            addProperty("cn_date", cnDate)
            addProperty("reason", reason)
            // With no file token, the key is left out of the request entirely instead of being
            // sent as null.
            fileToken?.let { addProperty("file_token", it) }
        }.toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(url(""))
            .header("Authorization", "Bearer $t").post(body).build()
        runCatching {
            http.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) {
                    null
                } else {
                    // A non-JSON error body throws here and becomes the "Check the internet"
                    // message.
                    JsonParser.parseString(resp.body?.string() ?: "").asJsonObject
                        .getAsJsonObject("error")?.let { str(it, "message") }
                        ?: plainHttpError("Could not save", resp.code)
                }
            }
        }.getOrElse { "Could not save. Check the internet." }
    }

    /** Delete a credit-note row by id. */
    suspend fun delete(ctx: Context, id: Long): Boolean = withContext(Dispatchers.IO) {
        val t = token(ctx) ?: return@withContext false
        val req = Request.Builder().url(url("/$id"))
            .header("Authorization", "Bearer $t").delete().build()
        // A missing token, a network failure and an error status all give false.
        runCatching { http.newCall(req).execute().use { it.isSuccessful } }.getOrDefault(false)
    }
}
