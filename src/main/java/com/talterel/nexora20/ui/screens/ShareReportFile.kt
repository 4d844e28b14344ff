package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

/** Shares the report file, shows the returned note, then clears the busy state. */
private suspend fun shareAndShowReportFile(
    ctx: Context, token: String?, key: String, title: String, query: String,
    fmt: String, note: MutableState<String?>, busy: MutableState<String?>,
) {
    // The token must be non-null here; a null token throws before anything is shared.
    note.value = shareReportFile(ctx, token!!, key, title, query, fmt)
    // Cleared only once the share call returns, so busy spans the whole suspended share.
    busy.value = null
}
