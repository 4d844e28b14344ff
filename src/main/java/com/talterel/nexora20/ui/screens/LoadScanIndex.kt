package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopBarcodeScan

/** Loads the barcode scan index when a token is available. Expenses skip it. */
internal suspend fun loadScanIndex(
    isExpense: Boolean,
    context: Context,
    scanIndex: MutableState<HopBarcodeScan.ScanIndex?>
) {
    if (isExpense) return
    // Without a token the current index stays as it is.
    val tok = NexoraAppGraph.tokenManager(context).peekAccessToken() ?: return
    // Failures here are not caught and reach the caller.
    scanIndex.value = HopBarcodeScan.loadIndex(tok)
}
