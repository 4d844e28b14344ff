package com.talterel.nexora20.ui.hop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.OpenableColumns
import com.talterel.nexora20.MainActivity
import java.io.File
import java.io.FileOutputStream

/** Copies shared images and PDFs into cacheDir/wa_enq/<ts>/ and hands them, with any shared text, to the app. */
class WaEnquiryShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val i = intent
        // Shared text is capped at 8,000 characters.
        val text = (i?.getStringExtra(Intent.EXTRA_TEXT) ?: "").take(8_000)

        val uris: List<Uri> = when (i?.action) {
            Intent.ACTION_SEND -> listOfNotNull(streamOf(i))
            Intent.ACTION_SEND_MULTIPLE -> streamsOf(i)
            else -> emptyList()
        }

        val dir = File(cacheDir, "wa_enq/${System.currentTimeMillis()}").apply { mkdirs() }
        var n = 0
        // n advances for every URI tried, rejected ones included, so names stay distinct per
        // index; only the first 10 streams are copied, and failed copies are dropped.
        val files = uris.take(10).mapNotNull { copy(it, dir, n++).getOrNull() }

        // Nothing usable to hand over, so the per-share folder is removed.
        if (text.isBlank() && files.isEmpty()) {
            dir.deleteRecursively()   // unsupported/failed share -> clean up, go to app
        } else {
            WaEnquiryShare.pending.value = WaEnquiryPending(text = text, files = files)
            HopMode.navigate.value = "of_wa_inbox"
        }
        // MainActivity is always opened, whether or not anything was shared.
        startActivity(Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        ))
        finish()
    }

    @Suppress("DEPRECATION")
    private fun streamOf(i: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= 33) i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else i.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri

    @Suppress("DEPRECATION")
    private fun streamsOf(i: Intent): List<Uri> =
        if (Build.VERSION.SDK_INT >= 33) i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM, Uri::class.java) ?: emptyList()
        else i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()

    private fun copy(u: Uri, dir: File, n: Int): Result<File> = runCatching {
        val mime = contentResolver.getType(u).orEmpty()
        // Only images and PDFs are kept; other or unknown types fail here.
        require(mime.startsWith("image/") || mime == "application/pdf") { "unsupported $mime" }
        var name = "shared_$n"
        contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) name = c.getString(0).takeIf { s -> !s.isNullOrBlank() } ?: name }
        name = name.replace(Regex("[\\/:*?\"<>|]"), "_")
        // A clashing display name gets the index prefix, e.g. a second "a.jpg" at n=1 becomes
        // "1_a.jpg".
        if (File(dir, name).exists()) name = "${n}_$name"
        val out = File(dir, name)
        contentResolver.openInputStream(u)!!.use { inp -> FileOutputStream(out).use { o -> inp.copyTo(o) } }
        // A zero-byte copy counts as a failure.
        require(out.length() > 0)
        out
    }
}
