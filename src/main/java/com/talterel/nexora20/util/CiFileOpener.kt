/*
 * Downloads a shipment document into app-private storage and opens it in another app through a
 * content URI. open maps the kind to a fixed path and file name, then delegates to openServerFile.
 * openServerFile reuses or downloads the file on the IO dispatcher and then launches a view
 * intent. Failures come back as message strings, which openOrToast shows as a toast.
 */
package com.talterel.nexora20.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

object CiFileOpener {

    /**
     * The client is created on first use and shared by every call.
     */
    private val http by lazy { RetrofitClient.helperClient(90L, 15L) }

    /**
     * Fetch the CI / Shipping Order PDF for a shipment (`/tracking/{id}/file?kind=so|ci`)
     * to the app's private `nexora-docs` directory, then hand it to an installed PDF viewer
     * via a `FileProvider` content URI.
     *
     * @param kind "so" (any case) = Shipping Order, anything else = Commercial Invoice (CI).
     * @return null on success, otherwise a user-facing reason to show in a toast.
     */
    suspend fun open(context: Context, trackingId: Long, kind: String = "ci"): String? {
        // Only two kinds reach the server: "SO" or "so" becomes "so", and any other value, such as
        // "pdf", becomes "ci".
        val safeKind = if (kind.equals("so", ignoreCase = true)) "so" else "ci"
        return openServerFile(
            context,
            path = "/api/v1/order-fulfillment/tracking/$trackingId/file?kind=$safeKind",
            fileName = "${safeKind}_$trackingId.pdf",
            mime = "application/pdf",
            missing = "CI file not found on the server.",
        )
    }

    /**
     * Fetch any server-hosted document to the app's private `nexora-docs` directory and
     * open it in a viewer through a `FileProvider` content URI.
     *
     * A previous download of [fileName] (at least 80 bytes) is reused instead of fetching
     * it again.
     *
     * @return null on success, otherwise a user-facing failure reason to show in a toast.
     */
    suspend fun openServerFile(
        context: Context,
        path: String,
        fileName: String,
        mime: String,
        missing: String = "File not found on the server.",
    ): String? {
        val file: File? = withContext(Dispatchers.IO) {
            val dir = File(context.filesDir, "nexora-docs").apply { mkdirs() }
            val dest = File(dir, fileName)
            // A cached file of 80 bytes or more is reused without a network call, while a 50-byte
            // or absent file is fetched again.
            if (dest.length() >= 80) return@withContext dest
            val token = NexoraAppGraph.tokenManager(context).peekAccessToken()
                ?: return@withContext null
            val req = Request.Builder()
                .url("${RetrofitClient.getBaseUrl().trimEnd('/')}$path")
                .header("Authorization", "Bearer $token")
                .build()
            // Network exceptions become null here, so a failed call ends in the missing message,
            // just as a missing access token does.
            runCatching {
                http.newCall(req).execute().use { r ->
                    val body = r.body
                    if (!r.isSuccessful || body == null) return@runCatching null
                    // Download to a temporary file first so a broken transfer never replaces the cached copy.
                    val part = File(dir, "${dest.name}.part")
                    part.outputStream().use { body.byteStream().copyTo(it) }
                    // If the download is under 80 bytes or the rename fails, the partial file is
                    // removed and the cached copy stays as it was.
                    if (part.length() >= 80 && part.renameTo(dest)) dest
                    else { part.delete(); null }
                }
            }.getOrNull()
        }
        if (file == null) return missing
        // The authority must match a FileProvider declared as the package name plus
        // ".fileprovider" that exposes the nexora-docs directory, otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            null
        } catch (_: ActivityNotFoundException) {
            "No app on this phone can open this file."
        }
    }

    /** Convenience: runs [open] and shows the failure reason (if any) in a short toast. */
    suspend fun openOrToast(context: Context, trackingId: Long, kind: String = "ci") {
        // The toast is shown on the caller's dispatcher, because open returns there after its IO
        // work.
        open(context, trackingId, kind)?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
        }
    }
}
