package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState

private class PreviewExportTask(
    private val ctx: Context,
    private val token: String,
    private val k: String,
    private val title: String,
    private val fmt: String,
    private val period: MutableState<Period>,
    private val err: MutableState<String?>,
    private val exporting: MutableState<String?>,
) {
    suspend fun run() {
        val q = reportPreviewQuery(k, period)
        val s = shareReportFile(ctx, token, k, title, q, fmt)
        // Only a non-null result is written, so success keeps any earlier error; exporting is
        // cleared either way.
        if (s != null) err.value = s
        exporting.value = null
    }
}
