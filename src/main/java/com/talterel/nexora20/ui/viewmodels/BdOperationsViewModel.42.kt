package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.DsrMarketVisit
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    // ── DSR ───────────────────────────────────────────────────────────────────────
    private val _dsrVisits = MutableStateFlow<List<DsrMarketVisit>>(emptyList())
    private val _dsrDrafts = MutableStateFlow<List<DsrMarketVisit>>(emptyList())
    private val _dsrOpenDates = MutableStateFlow<List<String>>(emptyList())
    private val _dsrWorkingDayClosed = MutableStateFlow<String?>(null)
    private val _isDsrSaving = MutableStateFlow(false)
    private val _dsrError = MutableStateFlow<String?>(null)
    // ── DSR archive ──
    private val _dsrArchiveVisits = MutableStateFlow<List<DsrMarketVisit>>(emptyList())
    fun deleteDsrVisit(visitId: Long, visitDate: String?, onSuccess: () -> Unit) {
        deps.scope.launch {
            _isDsrSaving.value = true
            _dsrError.value = null
            try {
                try {
                    // Returning here still runs the outer finally, so the saving flag is reset.
                    val token = deps.tokenManager.accessToken.first() ?: run { _dsrError.value = "Not logged in"; return@launch }
                    val response = deps.repository.deleteDsrMarketVisit(token, visitId)
                    val deleted = response.body()
                    if (response.isSuccessful && deleted?.success == true) {
                        deps.showSnackbar("Visit deleted")
                        // Drop the visit from every local list at once so it disappears before the
                        // refetches return.
                        _dsrVisits.value = _dsrVisits.value.filter { it.id != visitId }
                        _dsrArchiveVisits.value = _dsrArchiveVisits.value.filter { it.id != visitId }
                        _dsrDrafts.value = _dsrDrafts.value.filter { it.id != visitId }
                        // Only a full yyyy-MM-dd date is used to reload that day's visits.
                        visitDate?.takeIf { it.length >= 10 }?.let { fetchDsrVisits(null, null, it) }

                        fetchDsrDrafts()
                        fetchDsrOpenDays()
                        fetchDsrReportTree()
                        // fetchDsrDrafts and fetchDsrOpenDays each launch their own coroutine, so
                        // onSuccess runs before those refreshes finish.
                        onSuccess()
                    } else {
                        // The server's own message wins; otherwise the HTTP code is shown.
                        _dsrError.value = deleted?.error?.message ?: "Server delete failed: ${response.code()}"
                        deps.showSnackbar(_dsrError.value ?: "Delete failed")
                    }
                } catch (e: Exception) {
                    _dsrError.value = e.message ?: "Server delete failed"
                    deps.showSnackbar(_dsrError.value ?: "Delete failed")
                    Log.e("BdOps", "deleteDsrVisit", e)
                }
            } finally {
                _isDsrSaving.value = false
            }
        }
    }
    fun fetchDsrDrafts(date: String? = null) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.listDsrDrafts(token, date)
                // A failed response keeps the old drafts; a successful one with no data clears
                // them.
                if (response.isSuccessful) _dsrDrafts.value = response.body()?.data ?: emptyList()
            } catch (e: Exception) {
                Log.e("BdOps", "fetchDsrDrafts", e)
            }
        }
    }
    fun fetchDsrOpenDays(date: String? = null) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.getDsrOpenDays(token, date)
                val data = response.body()?.data
                // A failed call or success other than true leaves open dates and the closed flag
                // as they were.
                if (!response.isSuccessful || response.body()?.success != true) return@launch

                _dsrOpenDates.value = data?.openDates ?: emptyList()
                // When the server omits checkedDate, the requested date stands in; with both null
                // the closed flag stays untouched.
                val checkedDate = data?.checkedDate ?: date
                if (data?.dayClosed == true && !checkedDate.isNullOrBlank()) {
                    _dsrWorkingDayClosed.value = checkedDate
                } else if (!checkedDate.isNullOrBlank() && _dsrWorkingDayClosed.value == checkedDate) {
                    _dsrWorkingDayClosed.value = null
                }
            } catch (e: Exception) {
                Log.e("BdOps", "fetchDsrOpenDays", e)
            }
        }
    }
}
