package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState

import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.ui.hop.HopBarcodeScan

import kotlin.Pair

internal suspend fun tokenScanIndexStartMany(
    tok: String,
    scanIndexState: MutableState<HopBarcodeScan.ScanIndex?>,
    context: android.content.Context,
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
    // The held index is always replaced for this token, with no settings or edit checks, and
    // startMany runs only after the load returns.
    scanIndexState.value = HopBarcodeScan.loadIndex(tok)
    startMany(
        context, scanIndexState, scope, kind, linesState,
        nextLineIdState, scanMsgState, newCodesState, errorState, addNewForState, resumeManyState,
    )
}
