package com.talterel.nexora20.ui.screens

import android.content.Context

import com.talterel.nexora20.util.CiFileOpener

/**
 * Opens the CI for [tid] through [CiFileOpener], which reports failures in a toast.
 */
internal suspend fun openCiFile(context: Context, tid: Long) {
    // Nothing is returned here; failures surface only as a toast.
    CiFileOpener.openOrToast(context, tid)
}
