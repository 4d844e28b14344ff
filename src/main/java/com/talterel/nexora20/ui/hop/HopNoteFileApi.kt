package com.talterel.nexora20.ui.hop

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Files attached to a note (`/api/v1/hop/notes/<id>/files`), and the display name of a picked file. */
object HopNoteFileApi {
    private fun path(noteId: Long) = "/api/v1/hop/notes/$noteId/files"

    /** The picked file's own name, or "file" when the provider gives none. */
    fun displayName(ctx: Context, uri: Uri): String = runCatching {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: "file"

    /** Uploads one file; returns the note as the server now has it. */
    suspend fun upload(token: String, noteId: Long, name: String, bytes: ByteArray): JsonObject =
        HopBinApi.upload(token, path(noteId), bytes, name, "application/octet-stream")

    suspend fun remove(token: String, noteId: Long, fileId: String): JsonObject =
        HopJsonApi.delete(token, "${path(noteId)}/$fileId").let { if (it.isJsonObject) it.asJsonObject else JsonObject() }

    /** Downloads the file and hands it to a viewer; returns the text to show. */
    suspend fun open(ctx: Context, token: String, noteId: Long, f: JsonObject): String? = runCatching {
        val id = f.get("id")?.asString ?: return "Could not open"
        val name = (f.get("name")?.takeIf { !it.isJsonNull }?.asString ?: "file_$id")
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val bytes = HopBinApi.bytes(token, "${path(noteId)}/$id")
        val out = withContext(Dispatchers.IO) {
            File(File(ctx.cacheDir, "note-files").apply { mkdirs() }, name).apply { writeBytes(bytes) }
        }
        val u = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", out)
        val mime = f.get("mime")?.takeIf { !it.isJsonNull }?.asString ?: ctx.contentResolver.getType(u) ?: "*/*"
        ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(u, mime)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        null
    }.getOrElse { it.message ?: "Could not open" }
}
