package com.talterel.nexora20.ui.screens

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.talterel.nexora20.util.CiFileOpener

internal suspend fun openCiFileAndReset(
    context: Context, tid: Long, opening: SnapshotStateMap<String, Boolean>, key: String,
) {
    CiFileOpener.openOrToast(context, tid)
    // Runs only after openOrToast returns, clearing this key's in-progress flag whether it opened
    // or toasted.
    opening[key] = false
}
