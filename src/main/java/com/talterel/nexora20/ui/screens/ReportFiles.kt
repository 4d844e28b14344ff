package com.talterel.nexora20.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.google.gson.JsonParser
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.R
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.util.DownloadNotifier
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Files Ask Nexora hands out in the chat (reports, bill PDFs): saved to Downloads or shared.

/** Outcome of saving a report file to Downloads. */
sealed class ReportFileResult {
    /** Saved; [publicPath] is where the user finds it. */
    data class Saved(val publicPath: String) : ReportFileResult()
    data class Failed(val cause: Throwable?) : ReportFileResult()
}

/** A report file copied into the app's shareable folder. */
class SharedReportFile(val absolutePath: String, val mimeType: String)

/** The HTTP client for file downloads from the app's server. */
fun NexoraAppGraph.okHttpClient(): OkHttpClient = RetrofitClient.helperClient(120L)

private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

private fun reportMime(fmt: String): String = when (fmt.lowercase()) {
    "pdf" -> "application/pdf"
    "json" -> "application/json"
    else -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
}

private fun reportExt(fmt: String): String = when (fmt.lowercase()) {
    "pdf" -> "pdf"
    "json" -> "json"
    else -> "xlsx"
}

/**
 * A path from the server ("/api/…") is used as it is; a report key goes to the report's export,
 * the same one the Reports page downloads, with the report's query string.
 */
private fun reportUrl(key: String, fmt: String, query: String): String {
    val base = RetrofitClient.getBaseUrl().trimEnd('/')
    return if (key.startsWith("/")) base + key
    else "$base/api/v1/hop/reports/${enc(key)}/export?format=${reportExt(fmt)}" +
        (if (query.isBlank()) "" else "&" + query.removePrefix("?"))
}

private fun fileName(title: String, fmt: String): String =
    (title.replace(Regex("[^A-Za-z0-9 ._-]"), "").trim().ifBlank { "nexora_report" }) + "." + reportExt(fmt)

private fun fetchBytes(client: OkHttpClient, token: String?, url: String): ByteArray {
    val req = Request.Builder().url(url).apply { if (token != null) header("Authorization", "Bearer $token") }.build()
    client.newCall(req).execute().use { resp ->
        val bytes = resp.body?.bytes() ?: ByteArray(0)
        if (!resp.isSuccessful) {
            val msg = runCatching {
                JsonParser.parseString(String(bytes)).asJsonObject.getAsJsonObject("error")?.get("message")?.asString
            }.getOrNull()
            throw IOException(msg ?: "HTTP ${resp.code}")
        }
        return bytes
    }
}

/** Downloads the report in [fmt] and saves it to Downloads. */
internal suspend fun downloadReportFile(
    ctx: Context,
    client: OkHttpClient,
    token: String?,
    key: String,
    title: String,
    fmt: String,
    query: String,
): ReportFileResult = withContext(Dispatchers.IO) {
    runCatching {
        val bytes = fetchBytes(client, token, reportUrl(key, fmt, query))
        val name = fileName(title, fmt)
        DownloadNotifier.saveToDownloads(ctx, name, bytes, reportMime(fmt)) ?: throw IOException("Could not save $name")
        ReportFileResult.Saved("Downloads/$name")
    }.getOrElse { ReportFileResult.Failed(it) }
}

/** Downloads the report into the app's shareable folder; null when it could not be fetched. */
internal suspend fun downloadReportFileForShare(
    ctx: Context,
    client: OkHttpClient,
    token: String?,
    key: String,
    query: String,
    fmt: String,
): SharedReportFile? = withContext(Dispatchers.IO) {
    runCatching {
        val bytes = fetchBytes(client, token, reportUrl(key, fmt, query))
        val dir = File(ctx.filesDir, "nexora-docs").apply { mkdirs() }
        val file = File(dir, fileName(key.substringAfterLast('/'), fmt))
        file.writeBytes(bytes)
        SharedReportFile(file.absolutePath, reportMime(fmt))
    }.getOrNull()
}

/** Opens the share sheet for a file in the app's shareable folder; false when it could not. */
internal fun shareSavedFile(ctx: Context, path: String, mimeType: String): Boolean = runCatching {
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", File(path))
    val send = Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
}.getOrDefault(false)

/** The share sheet for a PDF in the app's shareable folder. */
internal fun sharePdfIntent(ctx: Context, path: String): Intent {
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", File(path))
    val send = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return Intent.createChooser(send, null)
}

/** Downloads and shares the report; returns the note to show (null when the share sheet opened). */
suspend fun shareReportFile(
    ctx: Context,
    token: String,
    key: String,
    title: String,
    query: String,
    fmt: String,
): String? {
    val file = downloadReportFileForShare(ctx, NexoraAppGraph.okHttpClient(), token, key.ifBlank { title }, query, fmt)
        ?: return ctx.getString(R.string.ask_file_failed)
    return if (shareSavedFile(ctx, file.absolutePath, file.mimeType)) null
    else ctx.getString(R.string.ask_file_saved, file.absolutePath)
}

/** Download and share buttons for one format of a report. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ReportFileFormatRow(
    token: String?,
    accent: Color,
    f: String,
    note: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    key: String,
    title: String,
    query: String,
    savedWord: String,
    busy: MutableState<String?>,
    label: String,
) {
    OutlinedButton(
        onClick = {
            busy.value = "d$f"
            note.value = null
            scope.launch {
                when (val r = downloadReportFile(context, NexoraAppGraph.okHttpClient(), token, key, title, f, query)) {
                    is ReportFileResult.Saved -> note.value = String.format(savedWord, r.publicPath)
                    is ReportFileResult.Failed -> note.value = r.cause?.message ?: context.getString(R.string.ask_file_failed)
                }
                busy.value = null
            }
        },
        enabled = busy.value == null && token != null,
        border = BorderStroke(1.dp, accent),
    ) { Text(if (busy.value == "d$f") "…" else stringResource(R.string.ask_file_download, label), color = accent) }
    OutlinedButton(
        onClick = {
            busy.value = "s$f"
            note.value = null
            scope.launch {
                note.value = shareReportFile(context, token ?: return@launch, key, title, query, f)
                busy.value = null
            }
        },
        enabled = busy.value == null && token != null,
        border = BorderStroke(1.dp, accent),
    ) { Text(if (busy.value == "s$f") "…" else stringResource(R.string.ask_file_share, label), color = accent) }
}

// ── Bill PDFs behind a short-lived document token ────────────────────────────

/** A failed call to the app's server, with the server's message. */
class ApiException(message: String) : Exception(message)

/** URLs of files on the app's server. */
object NexoraApi {
    fun downloadUrl(path: String): String = RetrofitClient.getBaseUrl().trimEnd('/') + path

    fun downloadUrlWithToken(path: String, documentToken: String): String =
        downloadUrl(path) + (if ('?' in path) "&" else "?") + "doc_token=" + enc(documentToken)
}

/** Server calls of Ask Nexora's bill cards. */
class NexoraRepository {
    /** A short-lived token that lets a bill's PDF be fetched without the session. */
    suspend fun mintBillDocumentToken(auth: String, number: String): String = withContext(Dispatchers.IO) {
        val body = """{"number":"${number.replace("\"", "")}"}""".toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url(RetrofitClient.getBaseUrl().trimEnd('/') + "/api/v1/hop/party-transactions/document-token")
            .header("Authorization", "Bearer $auth").post(body).build()
        NexoraAppGraph.okHttpClient().newCall(req).execute().use { resp ->
            val root = runCatching { JsonParser.parseString(resp.body?.string().orEmpty()).asJsonObject }.getOrNull()
            val token = runCatching {
                root?.getAsJsonObject("data")?.get("token")?.takeIf { it.isJsonPrimitive }?.asString
            }.getOrNull()
            if (!resp.isSuccessful || token.isNullOrBlank()) {
                throw ApiException(
                    runCatching { root?.getAsJsonObject("error")?.get("message")?.asString }.getOrNull()
                        ?: "Could not get the bill (HTTP ${resp.code})",
                )
            }
            token
        }
    }
}

/** A file to fetch into Downloads. */
data class DownloadRequest(val url: String, val displayName: String, val mimeType: String)

/** Outcome of a Downloads save; [userMessage] is what to tell the user, if anything. */
data class DownloadResult(val ok: Boolean, val userMessage: String?)

/** Fetches the URL and saves it to Downloads under its display name. */
internal suspend fun downloadToDownloadsFolder(ctx: Context, request: DownloadRequest): DownloadResult =
    withContext(Dispatchers.IO) {
        runCatching {
            val bytes = fetchBytes(NexoraAppGraph.okHttpClient(), null, request.url)
            DownloadNotifier.saveToDownloads(ctx, request.displayName, bytes, request.mimeType)
                ?: throw IOException("Could not save ${request.displayName}")
            DownloadResult(true, null)
        }.getOrElse { DownloadResult(false, it.message) }
    }
