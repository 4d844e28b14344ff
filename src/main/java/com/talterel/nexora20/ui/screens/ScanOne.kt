package com.talterel.nexora20.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.ui.hop.HopBarcodeScan

internal suspend fun scanOne(
    context: Context,
    code: String,
    scanIndex: MutableState<HopBarcodeScan.ScanIndex?>,
    newCodes: MutableState<List<Pair<String, Int>>>,
    kind: HopLedgerKind,
    lines: MutableState<List<LineFormRow>>,
    nextLineId: MutableIntState,
) {
    val tok = NexoraAppGraph.tokenManager(context).peekAccessToken()
    // With no index loaded and no token, every code is treated as new.
    val index = scanIndex.value
    // Local index first, then the server lookup when logged in
    val product = index?.find(code)
        ?: tok?.let { HopBarcodeScan.lookup(it, code) }
    if (product != null) {
        addScanned(kind, lines, nextLineId, product, 1)
    } else {
        // Unknown codes are queued with quantity 1, even when the same code is already queued.
        newCodes.value = newCodes.value + (code to 1)
    }
}
