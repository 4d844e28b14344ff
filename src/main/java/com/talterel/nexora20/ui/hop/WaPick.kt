package com.talterel.nexora20.ui.hop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlin.text.Regex
import kotlin.text.RegexOption

/** Copies picked files into app cache so they can be uploaded. */
object WaPick {
    /**
     * Names ending in these are kept; anything else is renamed by MIME type or dropped.
     */
    private val OK = Regex("\\.(zip|txt|jpe?g|png|webp)$", RegexOption.IGNORE_CASE)

    /** Returns a staged pending review, or null if nothing usable was picked. */
    fun take(ctx: Context, uris: List<Uri>): WaPending? {
        // A fresh timestamped folder per pick keeps batches apart.
        val staged = java.io.File(ctx.cacheDir, "wa_in/" + System.currentTimeMillis()).apply { mkdirs() }
        // A file that fails to copy is skipped instead of failing the whole pick.
        val files = uris.mapIndexed { i, u -> runCatching { copy(ctx, u, staged, i) }.getOrNull() }.filterNotNull()
        // Remove the empty folder so nothing is left behind in cache.
        if (files.isEmpty()) { staged.deleteRecursively(); return null }
        return WaPending(WaExpenses.chatName(null, files.map { it.name }), files, "")
    }

    private fun copy(ctx: Context, u: Uri, dir: java.io.File, n: Int): java.io.File? {
        var name = ""
        ctx.contentResolver.query(u, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
            null, null, null)?.use { c -> if (c.moveToFirst()) name = c.getString(0) ?: "" }
        // Path and reserved characters become "_"; a blank name becomes picked_<index>.
        name = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "picked_$n" }
        val mime = ctx.contentResolver.getType(u) ?: ""
        if (!OK.containsMatchIn(name)) {
            name = when {
                mime.contains("zip") -> "$name.zip"
                // E.g. scan.heic at index 2 becomes scan_2.jpg, and is re-encoded below.
                mime.startsWith("image/") -> name.substringBeforeLast('.') + "_$n.jpg"
                else -> return null
            }
        }
        // The index prefix stops a same-named file in this batch being overwritten, e.g.
        // 3_chat.txt.
        if (java.io.File(dir, name).exists()) name = "${n}_$name"

        // Images in formats other than JPEG/PNG/WebP are re-encoded to JPEG; everything
        // else is copied through untouched.
        val reencode = mime.startsWith("image/") && !mime.matches(Regex("image/(jpe?g|png|webp)"))
        val out = java.io.File(dir, name)
        return if (reencode) {
            val bmp = ctx.contentResolver.openInputStream(u)?.use { BitmapFactory.decodeStream(it) } ?: return null
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            // Empty output counts as a failure.
            out.takeIf { it.length() > 0 }
        } else {
            ctx.contentResolver.openInputStream(u)?.use { ins ->
                out.outputStream().use { ins.copyTo(it) }
            } ?: return null
            out.takeIf { it.length() > 0 }
        }
    }
}
