package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.HopRecycleBinData
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun restoreRecycleBinDocs(
    viewModel: AuthViewModel,
    id: Long,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    data: MutableState<HopRecycleBinData?>,
) {
    busy.value = true
    err.value = null
    try {
        viewModel.restoreHopRecycle("docs", id)
        // On success, busy stays set and is handed to reloadRecycleBin with the other state.
        reloadRecycleBin(scope, viewModel, busy, err, data)
    } catch (e: Exception) {
        err.value = e.message
        // Busy is reset here only when the restore or the reload throws.
        busy.value = false
    }
}
