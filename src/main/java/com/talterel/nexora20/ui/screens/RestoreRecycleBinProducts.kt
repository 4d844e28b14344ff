package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.HopRecycleBinData
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

internal suspend fun restoreRecycleBinProducts(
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
        // Same flow as the docs restore; only the "products" category string differs.
        viewModel.restoreHopRecycle("products", id)
        reloadRecycleBin(scope, viewModel, busy, err, data)
    } catch (e: Exception) {
        err.value = e.message
        // Busy is cleared only on failure; after a restore, the reload is given it.
        busy.value = false
    }
}
