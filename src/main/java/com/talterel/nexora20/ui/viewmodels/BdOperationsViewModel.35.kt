package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.DsrMarketVisit
import com.talterel.nexora20.data.model.DsrReportYearFolder
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps
) {
    // ── BD Report archive ─────────────────────────────────────────────────────
    private val _dsrReportYears = MutableStateFlow<List<DsrReportYearFolder>>(emptyList())
    private val _dsrArchiveVisits = MutableStateFlow<List<DsrMarketVisit>>(emptyList())
    private val _isDsrArchiveLoading = MutableStateFlow(false)
    fun fetchDsrReportTree() {
        deps.scope.launch {
            _isDsrArchiveLoading.value = true
            try {
                // A missing token ends the load silently with no snackbar; the finally block still
                // resets the loading flag.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.getDsrReportTree(token)
                val body = response.body()
                // An HTTP success whose body reports success = false counts as a failure. A null
                // body passes this check and yields an empty year list.
                if (!response.isSuccessful || (body?.success == false)) {
                    deps.showSnackbar(
                        body?.error?.message
                            ?: plainHttpError("Could not load report folders", response)
                    )
                    // On failure the previously loaded years stay in place.
                    return@launch
                }
                _dsrReportYears.value = body?.data?.years ?: emptyList()
            } catch (e: Exception) {
                // Exceptions from the token read or the request end up here, not in the HTTP-error
                // branch.
                deps.showSnackbar(e.message ?: "Could not load report folders")
                Log.e("BdOps", "fetchDsrReportTree", e)
            } finally {
                _isDsrArchiveLoading.value = false
            }
        }
    }

    fun fetchDsrArchiveVisits(from: String, to: String) {
        deps.scope.launch {
            _isDsrArchiveLoading.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.listDsrMarketVisits(
                    token,
                    from,
                    to,
                    null
                )
                if (!response.isSuccessful) {
                    deps.showSnackbar(plainHttpError("Could not load month visits", response))
                    // Cleared on any failure so the visits from an earlier range are not shown for
                    // the requested one.
                    _dsrArchiveVisits.value = emptyList()
                    return@launch
                }
                _dsrArchiveVisits.value = response.body()?.data ?: emptyList()
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not load month visits")
                _dsrArchiveVisits.value = emptyList()
                Log.e("BdOps", "fetchDsrArchiveVisits", e)
            } finally {
                _isDsrArchiveLoading.value = false
            }
        }
    }

    fun clearDsrArchiveVisits() {
        _dsrArchiveVisits.value = emptyList()
    }
}
