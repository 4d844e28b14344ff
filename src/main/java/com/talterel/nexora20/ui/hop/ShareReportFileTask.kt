package com.talterel.nexora20.ui.hop

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class ShareReportFileTask(
    private val context: Context,
    private val title: String,
    private val fmt: String,
    private val uri: Uri,
) {
    fun run() {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = reportMime(fmt)
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, title)
            // Lets the app that receives the share read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK is required when context is not an Activity.
        context.startActivity(Intent.createChooser(send, "Share $title").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
