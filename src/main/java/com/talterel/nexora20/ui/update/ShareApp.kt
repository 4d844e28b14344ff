package com.talterel.nexora20.ui.update

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lets an already-installed NEXORA hand a copy of its own APK to someone else
 * through the system share sheet.
 */
object ShareApp {

    /** Copies the running base.apk into cacheDir/share-app/ and returns it, or null on failure.
     *  Clears any older share copies first so old versions don't pile up. */
    suspend fun prepare(context: Context): File? = withContext(Dispatchers.IO) {
        runCatching {
            val source = File(context.applicationInfo.sourceDir)
            val outDir = File(context.cacheDir, "share-app").apply { mkdirs() }
            // listFiles returns null if the directory is missing or unreadable; the copy then
            // still goes ahead.
            outDir.listFiles()?.forEach { it.delete() }
            val outFile = File(outDir, "NEXORA-2.0.489086.apk")
            // Overwrite matters only if a delete above failed; copyTo would otherwise throw on an
            // existing file.
            source.copyTo(outFile, overwrite = true)
            outFile
        }.getOrNull()
    }

    fun open(context: Context, apk: File) {
        // Throws if apk lies outside the paths the provider shares, so pass the file prepare
        // returned.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apk
        )

        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/vnd.android.package-archive"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(
                Intent.EXTRA_TEXT,
                "NEXORA app (version 2.0.489086). " +
                    "Install it, then log in with the ID I give you. " +
                    "New versions will come inside the app."
            )
            // ClipData alongside EXTRA_STREAM so the URI read grant also applies to the clip.
            clipData = ClipData.newRawUri("NEXORA", uri)
            // Lets the receiving app read the shared APK through the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // NEW_TASK lets this start from a non-Activity context.
        context.startActivity(
            Intent.createChooser(send, "Share NEXORA").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
