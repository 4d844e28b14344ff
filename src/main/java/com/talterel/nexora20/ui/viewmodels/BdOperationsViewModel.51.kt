package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// BdOperationsViewModel: the party master export flow, which requests an Excel file
// for distributors or retailers and publishes its bytes, plus the helpers that clear
// the export and call-list error state.
class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {
    private val _partyMasterExportBytes = MutableStateFlow<Pair<String, ByteArray>?>(null)
    private val _isPartyMasterIoBusy = MutableStateFlow(false)
    private val _callListError = MutableStateFlow<String?>(null)


    fun clearPartyMasterExport() { _partyMasterExportBytes.value = null }

    fun exportPartyMaster(kind: String, distributorId: Long?) {
        deps.scope.launch {
            _isPartyMasterIoBusy.value = true
            try {
                // With no access token this returns without a snackbar, and the finally block
                // still clears the busy flag.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                // Only "retailer" or "retailers", in any case, selects the retailers export; every
                // other kind falls back to distributors.
                val resp = when (kind.lowercase()) {
                    "retailer", "retailers" -> deps.apiWithWakeRetry { bdOpsApi.exportRetailersExcel(token, distributorId) }
                    else -> deps.apiWithWakeRetry { bdOpsApi.exportDistributorsExcel(token) }
                }
                if (resp.isSuccessful) {
                    val b = resp.body()?.bytes()
                    // A missing or zero-length body counts as failure, so nothing is published.
                    if (b == null || b.isEmpty()) { deps.showSnackbar("Empty export"); return@launch }
                    val name = if (kind.lowercase().startsWith("retail")) "retailers.xlsx" else "distributors.xlsx"
                    // The pair stays set until clearPartyMasterExport resets it.
                    _partyMasterExportBytes.value = name to b
                    deps.showSnackbar("Excel ready — saving…")
                } else { deps.showSnackbar("Export failed: ${resp.code()}") }
            } catch (e: Exception) { Log.e("BdOps", "exportPartyMaster", e); deps.showSnackbar(e.message ?: "Export failed") }
            finally { _isPartyMasterIoBusy.value = false }
        }
    }

    fun clearCallListError() { _callListError.value = null }

}
