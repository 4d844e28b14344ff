package com.talterel.nexora20.data

import android.content.Context
import com.talterel.nexora20.data.api.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import java.io.File

/**
 * Fetches a server document behind a short-lived document token into the app's shareable
 * `nexora-docs` folder (see xml/file_paths), so it can be handed out through the FileProvider.
 */
class NexoraDocumentFileDownloader(private val ctx: Context) {

    private val http by lazy { RetrofitClient.helperClient(120L) }

    /** The token goes in the `doc_token` query parameter; null when the file could not be fetched. */
    suspend fun download(url: String, documentToken: String, fileName: String?): File? = withContext(Dispatchers.IO) {
        runCatching {
            val httpUrl = url.toHttpUrl().newBuilder().addQueryParameter("doc_token", documentToken).build()
            val name = (fileName ?: httpUrl.pathSegments.lastOrNull { it.isNotBlank() } ?: "document")
                .replace(Regex("[^A-Za-z0-9 ._-]"), "_")
            val dir = File(ctx.filesDir, "nexora-docs").apply { mkdirs() }
            http.newCall(Request.Builder().url(httpUrl).build()).execute().use { resp ->
                val body = resp.body
                if (!resp.isSuccessful || body == null) return@runCatching null
                val file = File(dir, if ('.' in name) name else "$name.pdf")
                file.outputStream().use { body.byteStream().copyTo(it) }
                file
            }
        }.getOrNull()
    }
}
