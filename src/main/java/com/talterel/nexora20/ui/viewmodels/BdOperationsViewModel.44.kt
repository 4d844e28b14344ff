package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.DsrMarketVisit
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    private val _dsrVisits = MutableStateFlow<List<DsrMarketVisit>>(emptyList())
    private val _isDsrExporting = MutableStateFlow(false)
    private val _dsrError = MutableStateFlow<String?>(null)
    private val _dsrExportBytes = MutableStateFlow<Pair<String, ByteArray>?>(null)

    private val _dsrOpenDates = MutableStateFlow<List<String>>(emptyList())

    private val _dsrWorkingDayClosed = MutableStateFlow<String?>(null)

    fun dayCloseDsr(date: String, onSuccess: () -> Unit) {
        deps.scope.launch {
            try {
                val t = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in"); return@launch
                }
                val resp = deps.repository.dsrDayClose(t, date)
                val body = resp.body()
                // An HTTP error, an empty body or success=false all count as failure, and the
                // server's message is shown when present.
                if (!resp.isSuccessful || body == null || !body.success) {
                    deps.showSnackbar(body?.error?.message ?: "Day close failed: ${resp.code()}")
                    return@launch
                }
                deps.showSnackbar(body.message ?: "Day closed")
                // Prefer the server's closed date; a missing or blank one falls back to the
                // requested date, trimmed.
                val closed = body.data?.closedDate?.trim()?.takeIf { it.isNotBlank() } ?: date.trim()
                // The list is replaced wholesale, so a missing list clears it.
                _dsrOpenDates.value = body.data?.openDates ?: emptyList()
                _dsrWorkingDayClosed.value = closed
                // Drop local visits belonging to the closed day (compared on the yyyy-MM-dd prefix)
                _dsrVisits.value = _dsrVisits.value.filter { (it.visitDate ?: "").take(10) != closed.take(10) }
                deps.snapshotUserId()?.let { uid ->
                    if (closed.length >= 10) {
                        // The local close runs only when a user id is known and the date is at
                        // least yyyy-MM-dd long, and it runs on the IO dispatcher.
                        withContext(Dispatchers.IO) { deps.bdDatabase.bdOpsDao().dayCloseDsrBody(uid, closed) }
                    }
                }
                // Both refreshes run only after the local state reflects the close, and before
                // onSuccess.
                fetchDsrDrafts()
                fetchDsrReportTree()
                onSuccess()
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Day close failed"); Log.e("BdOps", "dayCloseDsr", e)
            }
        }
    }

    fun exportDsrExcel(from: String, to: String, includeOwner: Boolean = false) {
        deps.scope.launch {
            // The finally block clears the exporting flag on every exit, including the silent
            // return when no token is stored.
            _isDsrExporting.value = true; _dsrError.value = null
            try {
                val t = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.repository.exportDsrMarketExcel(t, from, to, includeOwner)
                if (!resp.isSuccessful) { _dsrError.value = "Export failed: ${resp.code()}"; return@launch }
                val bytes = resp.body()?.bytes() ?: run { _dsrError.value = "Empty export"; return@launch }
                _dsrExportBytes.value = "DSR_${from}_to_${to}.xlsx" to bytes
                deps.showSnackbar("Excel ready — saving…")
            } catch (e: Exception) { _dsrError.value = e.message; Log.e("BdOps", "exportDsrExcel", e) }
            finally { _isDsrExporting.value = false }
        }
    }

}
