package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState

import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.ui.hop.HopBarcodeScan

import kotlin.Pair

internal suspend fun resumeManyStartMany(
    context: android.content.Context,
    resumeManyState: MutableState<Boolean>,
    newCodesState: MutableState<List<Pair<String, Int>>>,
    scanIndexState: MutableState<HopBarcodeScan.ScanIndex?>,
    scope: kotlinx.coroutines.CoroutineScope,
    kind: HopLedgerKind,
    linesState: MutableState<List<LineFormRow>>,
    nextLineIdState: androidx.compose.runtime.MutableIntState,
    scanMsgState: MutableState<String?>,
    errorState: MutableState<String?>,
    addNewForState: MutableState<String?>,
) {
    // This runs only when a resume is pending and no new codes are waiting. Otherwise it returns
    // without changing anything.
    if (!resumeManyState.value || newCodesState.value.isNotEmpty()) return
    // The flag is cleared before the suspending load, so a call made during the load sees false
    // and returns.
    resumeManyState.value = false
    val tok = NexoraAppGraph.tokenManager(context).peekAccessToken()
    // Unlike the direct path, a token always triggers a reload here, which replaces any held
    // index.
    if (tok != null) scanIndexState.value = HopBarcodeScan.loadIndex(tok)
    startMany(
        context, scanIndexState, scope, kind, linesState,
        nextLineIdState, scanMsgState, newCodesState, errorState, addNewForState, resumeManyState,
    )
}
