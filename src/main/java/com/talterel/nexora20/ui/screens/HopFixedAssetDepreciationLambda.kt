package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.HopFixedAsset
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.CoroutineScope

private suspend fun hopFixedAssetDepreciation(
    viewModel: AuthViewModel,
    busy: MutableState<Boolean>,
    err: MutableState<String?>,
    scope: CoroutineScope,
    assets: MutableState<List<HopFixedAsset>>,
) {
    busy.value = true
    err.value = null
    try {
        val n = viewModel.runHopDepreciation()
        // err doubles as the status line, e.g. "Posted 3 depreciation line(s)" after three lines
        // post.
        err.value = "Posted $n depreciation line(s)"
        reloadFixedAssets(scope, viewModel, busy, err, assets)
    } catch (e: Exception) {
        err.value = e.message
        // Only failure resets busy here.
        busy.value = false
    }
}
