package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState

import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.ui.hop.HopBarcodeScan
import com.talterel.nexora20.util.HopSettingsSync

import kotlin.Pair

internal suspend fun directScanStartMany(
    txnType: Int,
    isEdit: Boolean,
    context: android.content.Context,
    scanIndexState: MutableState<HopBarcodeScan.ScanIndex?>,
    scope: kotlinx.coroutines.CoroutineScope,
    kind: HopLedgerKind,
    linesState: MutableState<List<LineFormRow>>,
    nextLineIdState: androidx.compose.runtime.MutableIntState,
    scanMsgState: MutableState<String?>,
    newCodesState: MutableState<List<Pair<String, Int>>>,
    errorState: MutableState<String?>,
    addNewForState: MutableState<String?>,
    resumeManyState: MutableState<Boolean>,
) {
    // Direct scanning starts only for transaction type 1 and never while editing. Every other case
    // returns without changing any state.
    if (txnType != 1) return
    if (isEdit) return
    if (!HopSettingsSync.onStrict("direct_barcode_scan")) return
    if (!HopSettingsSync.on("barcode_scan_on")) return
    val tok = NexoraAppGraph.tokenManager(context).peekAccessToken()
    // The index is loaded only when a token exists and none is held yet. With a null token,
    // startMany still runs with whatever index is already held, which may be null.
    if (tok != null && scanIndexState.value == null) {
        scanIndexState.value = HopBarcodeScan.loadIndex(tok)
    }
    startMany(
        context, scanIndexState, scope, kind, linesState,
        nextLineIdState, scanMsgState, newCodesState, errorState, addNewForState, resumeManyState,
    )
}
