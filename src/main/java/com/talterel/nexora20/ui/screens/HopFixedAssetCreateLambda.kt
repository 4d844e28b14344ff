package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.HopFixedAsset
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.CoroutineScope

private suspend fun hopFixedAssetCreate(
    viewModel: AuthViewModel,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    name: MutableState<String>,
    cost: MutableState<String>,
    life: MutableState<String>,
    showAdd: MutableState<Boolean>,
    scope: CoroutineScope,
    assets: MutableState<List<HopFixedAsset>>,
) {
    busy.value = true
    err.value = null
    try {
        val n = name.value.trim()
        // Blank or unparseable cost becomes 0.0, so "12,5" gives 0.0.
        val c = cost.value.toDoubleOrNull() ?: 0.0
        // Blank or non-integer life falls back to 60, so "6.5" gives 60.
        val l = life.value.toIntOrNull() ?: 60
        viewModel.createHopFixedAsset(n, c, l)
        // The dialog closes only when creation does not throw.
        showAdd.value = false
        reloadFixedAssets(scope, viewModel, busy, err, assets)
    } catch (e: Exception) {
        err.value = e.message
        busy.value = false
    }
}
