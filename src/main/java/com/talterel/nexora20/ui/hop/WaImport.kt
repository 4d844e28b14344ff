package com.talterel.nexora20.ui.hop

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Imports a WhatsApp chat export: reads the chat text and media, skips
 * screenshots the server already knows (SHA-256 dedupe via /wa/check) and
 * uploads the rest in batches of 30.
 */
object WaImport {

    private val IMG = Regex("\\.(jpe?g|png|webp)$", RegexOption.IGNORE_CASE)

    private val http: OkHttpClient by lazy { RetrofitClient.helperClient(300) }

    private fun sha(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(65536)
            var n: Int
            while (ins.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // ── unpack ──────────────────────────────────────────────────────────

    fun unpack(p: WaPending, work: File): Pair<String, List<File>> {
        var text = ""
        val images = mutableListOf<File>()
        for (f in p.files) {
            when {
                f.name.endsWith(".zip", true) -> ZipFile(f).use { zip ->
                    for (e in Collections.list(zip.entries())) {
                        val base = e.name.substringAfterLast('/')
                        // Entries starting with "._" are skipped so that macOS metadata files are
                        // not read as chats or images.
                        if (e.isDirectory || base.isBlank() || base.startsWith("._")) continue
                        when {
                            base.endsWith(".txt", true) ->
                                text = zip.getInputStream(e).use { it.readBytes().toString(Charsets.UTF_8) }
                            IMG.containsMatchIn(base) -> {
                                // Entries are flattened to their base name, so same-named images
                                // in different folders overwrite each other.
                                val out = File(work, base)
                                zip.getInputStream(e).use { ins -> out.outputStream().use { ins.copyTo(it) } }
                                images.add(out)
                            }
                        }
                    }
                }
                f.name.endsWith(".txt", true) -> text = f.readText()
                IMG.containsMatchIn(f.name) -> images.add(f)
            }
        }
        // images with no chat file → synthesize a minimal chat
        if (text.isBlank() && images.isNotEmpty()) {
            val fmt = SimpleDateFormat("dd/MM/yy, HH:mm", Locale.US)
            val now = fmt.format(Date())
            // Each line looks like "05/03/24, 14:07 - Me: IMG-1.jpg (file attached)", with the
            // caption added on its own line.
            text = images.joinToString("\n") { "$now - Me: ${it.name} (file attached)" } +
                if (p.caption.isNotBlank()) "\n${p.caption}" else ""
        }
        return text to images
    }

    // ── run ─────────────────────────────────────────────────────────────

    /** Returns the `data` object of the last /hop/wa/import response. */
    suspend fun run(
        ctx: Context,
        p: WaPending,
        queue: Boolean = false,
        progress: (String) -> Unit,
    ): JsonObject = withContext(Dispatchers.IO) {
        val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken().orEmpty()
        // The timestamped folder keeps separate runs from sharing extracted files.
        val work = File(ctx.cacheDir, "wa_work/${System.currentTimeMillis()}").apply { mkdirs() }
        try {
            progress("Opening the chat…")
            val (text, images) = unpack(p, work)
            if (text.isBlank()) error("No chat found — export the chat from WhatsApp and choose NEXORA")

            // Identical screenshots share a hash and collapse to one file, the last one seen, so
            // each is checked and uploaded once.
            val byHash = images.associateBy { sha(it) }   // hash → file
            progress("Checking ${images.size} screenshots…")
            val fresh = if (byHash.isEmpty()) emptyList<File>() else {
                val res = HopJsonApi.post(token, "/api/v1/hop/wa/check", mapOf("hashes" to byHash.keys.toList()))
                // getValue throws if the server returns a hash that was not sent.
                res.asJsonObject.getAsJsonArray("new").map { byHash.getValue(it.asString) }
            }

            // With nothing new to upload, one empty batch still sends the chat text, so the import
            // request is always made at least once.
            val batches = fresh.chunked(30).ifEmpty { listOf(emptyList()) }
            var last = JsonObject()
            batches.forEachIndexed { i, batch ->
                progress(
                    when {
                        fresh.isEmpty() -> "No new screenshots"
                        // The count is the files sent so far: with 45 new files, batch i=1 holds
                        // 15, giving 30 + 15 = 45.
                        queue -> "Uploading ${i * 30 + batch.size} of ${fresh.size}…"
                        else -> "Reading new screenshots ${i * 30 + batch.size} of ${fresh.size}…"
                    }
                )
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("chat", p.chat)
                    .addFormDataPart("images_found", images.size.toString())
                if (queue) body.addFormDataPart("queue", "1")
                body.addFormDataPart(
                    "chat_file", "chat.txt",
                    text.toRequestBody("text/plain".toMediaTypeOrNull()),
                )
                for (f in batch) {
                    body.addFormDataPart("images", f.name, f.asRequestBody("image/jpeg".toMediaTypeOrNull()))
                }
                val req = Request.Builder()
                    .url("${RetrofitClient.getBaseUrl().trimEnd('/')}/api/v1/hop/wa/import")
                    .header("Authorization", "Bearer $token")
                    .post(body.build()).build()
                http.newCall(req).execute().use { r ->
                    val s = r.body?.string().orEmpty()
                    val j = runCatching { JsonParser.parseString(s).asJsonObject }.getOrNull()
                    // A 2xx reply whose body says success is false still fails. A 2xx reply that
                    // isn't JSON passes, and its data is empty.
                    if (!r.isSuccessful || j?.get("success")?.asBoolean == false) {
                        error(j?.getAsJsonObject("error")?.get("message")?.asString
                            ?: plainHttpError("Upload failed", r.code))
                    }
                    // Each batch overwrites this, so only the last batch's data is returned.
                    last = j?.getAsJsonObject("data") ?: JsonObject()
                }
            }
            last
        } finally {
            work.deleteRecursively()
            // The folder holding the pending files is deleted with them, so the import owns that
            // folder; this also runs when the import fails.
            p.files.firstOrNull()?.parentFile?.deleteRecursively()
        }
    }
}
