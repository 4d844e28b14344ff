package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState

private class ReportExportShareTask(
    private val ctx: Context,
    private val token: String,
    private val key: String,
    private val title: String,
    private val query: () -> String,
    private val fmt: String,
    private val err: MutableState<String?>,
    private val busy: MutableState<String?>,
) {
    suspend fun run() {
        val s = shareReportFile(ctx, token, key, title, query(), fmt)
        // Assigned even when null, so a successful share clears any earlier error.
        err.value = s
        busy.value = null
    }
}
