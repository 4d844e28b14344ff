package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState

// Shares the exported report; the returned message is shown through the error state.
private suspend fun exportReportFile(ctx: Context, token: String, key: String, title: String,
                                     query: () -> String, fmt: String, err: MutableState<String?>, busy: MutableState<String?>) {
    // query() is read once, when the export starts.
    val msg = shareReportFile(ctx, token, key, title, query(), fmt)
    // busy resets to null after every attempt.
    err.value = msg; busy.value = null
}
