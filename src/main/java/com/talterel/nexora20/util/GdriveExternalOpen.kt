package com.talterel.nexora20.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

object GdriveExternalOpen {

    fun guessMimeFromFileName(name: String): String {
        val lower = name.lowercase(Locale.ROOT)
        return when {
            lower.endsWith(".pdf") -> "application/pdf"
            lower.endsWith(".ppt") -> "application/vnd.ms-powerpoint"
            lower.endsWith(".pptx") -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            lower.endsWith(".xlsx") -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            lower.endsWith(".xls") -> "application/vnd.ms-excel"
            lower.endsWith(".csv") -> "text/csv"
            lower.endsWith(".docx") -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            lower.endsWith(".png") -> "image/png"
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            else -> "application/octet-stream"
        }
    }

    /**
     * Null or blank names return false; only PDF and PowerPoint qualify.
     */
    fun supportsExternalOpen(fileName: String?): Boolean {
        val lower = (fileName ?: "").lowercase(Locale.ROOT)
        return lower.endsWith(".pdf") || lower.endsWith(".ppt") || lower.endsWith(".pptx")
    }

    fun saveAndLaunchChooser(
        context: Context,
        fileName: String,
        bytes: ByteArray,
        mimeType: String? = null,
    ): Boolean {
        // Empty content returns false before any file is written or chooser shown.
        if (bytes.isEmpty()) return false
        val safeName = fileName.trim().ifBlank { "catalogue.pdf" }
        val mime = mimeType?.takeIf { it.isNotBlank() } ?: guessMimeFromFileName(safeName)

        val dir = File(context.filesDir, "nexora-docs").apply { mkdirs() }
        // Characters illegal in file names become "_", so "a/b.pdf" is saved as "a_b.pdf"; a later
        // save with the same name overwrites it.
        val target = File(dir, safeName.replace(Regex("[\\\\/:*?\"<>|]"), "_"))
        target.writeBytes(bytes)

        // getUriForFile throws IllegalArgumentException if this directory is not covered by the
        // provider's configured paths.
        val uri: Uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            target,
        )
        val open = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK lets this start from a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(Intent.createChooser(open, "Open ${safeName}"))
        return true
    }
}
