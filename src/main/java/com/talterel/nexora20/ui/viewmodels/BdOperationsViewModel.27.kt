package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.PjpBulkUpsertRequest
import com.talterel.nexora20.data.model.PjpImportConflict
import com.talterel.nexora20.data.model.PjpMonthData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.MultipartBody

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    private var pjpImportConflictTotal = 0
    private val _isPjpImporting = MutableStateFlow(false)
    private val _pjpImportConflict = MutableStateFlow<PjpImportConflict?>(null)
    private val _pjpImportConflictProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    private var pjpImportConflictQueue: MutableList<PjpImportConflict> = mutableListOf()
    private val _pjpMonth = MutableStateFlow<PjpMonthData?>(null)
    private val _pjpError = MutableStateFlow<String?>(null)
    private var pjpYearMonth: String? = null

    fun importPjpExcel(filePart: MultipartBody.Part) {
        deps.scope.launch {
            _isPjpImporting.value = true
            _pjpError.value = null
            // Drops any queue left from an earlier import before the new preview arrives, so old
            // conflicts cannot mix with new ones.
            clearPjpImportConflicts()
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val previewResp = deps.apiWithWakeRetry {
                    requestPjpPreview(token, filePart)
                }
                val preview = previewResp.body()?.data
                if (!previewResp.isSuccessful || previewResp.body()?.success != true) {
                    val msg = previewResp.body()?.error?.message ?: "Unable to read Excel"
                    _pjpError.value = msg
                    deps.showSnackbar(msg)
                    return@launch
                }
                val ym = preview?.yearMonth
                // Only a non-blank month overwrites the stored one; cancel and finish later
                // refresh whichever month is stored.
                preview?.yearMonth?.takeIf { it.isNotBlank() }?.let { pjpYearMonth = it }

                val meta = preview?.meta
                val autoDays = preview?.autoApplyDays.orEmpty()
                // Days without conflicts are saved right away for the imported month
                if (autoDays.isNotEmpty() && !ym.isNullOrBlank()) {
                    val bulkBody = PjpBulkUpsertRequest(
                        smName = meta?.smName,
                        zone = meta?.zone,
                        title = meta?.title,
                        note = meta?.note,
                        days = autoDays,
                    )
                    val bulkResp = deps.apiWithWakeRetry {
                        requestPjpBulk(token, ym, bulkBody)
                    }
                    // If the bulk save fails, the month view is left as it was and conflict
                    // handling still goes ahead.
                    if (bulkResp.isSuccessful && bulkResp.body()?.success == true) {
                        _pjpMonth.value = bulkResp.body()?.data
                    }
                }

                val conflicts = preview?.conflicts.orEmpty()
                if (conflicts.isNotEmpty()) {
                    pjpImportConflictQueue = conflicts.toMutableList()
                    pjpImportConflictTotal = conflicts.size
                    // Progress is 1-based: with 3 conflicts the dialog starts at (1, 3).
                    _pjpImportConflictProgress.value = 1 to conflicts.size
                    _pjpImportConflict.value = conflicts.first()
                    deps.showSnackbar(
                        "${preview?.autoApplyCount ?: autoDays.size} days imported · ${conflicts.size} date(s) need your choice",
                    )
                } else {
                    // Refreshes happen here only when nothing is pending; with conflicts they wait
                    // for finish or cancel.
                    fetchPjpWeek()
                    if (!ym.isNullOrBlank()) fetchPjpMonth(ym)
                    deps.showSnackbar(
                        "PJP imported · ${preview?.autoApplyCount ?: autoDays.size} days (${ym ?: pjpYearMonth})",
                    )
                }
            } catch (e: Exception) {
                // The error state may be null when the exception has no message, while the
                // snackbar falls back to a fixed text.
                _pjpError.value = e.message
                deps.showSnackbar(e.message ?: "Unable to import Excel")
            } finally {
                // Runs on every exit, including the early "Not logged in" return, so the importing
                // flag never stays true.
                _isPjpImporting.value = false
            }
        }
    }

    fun resolvePjpImportConflict(useExcel: Boolean) {
        // Does nothing when no conflict is shown or the shown one has no plan date.
        val conflict = _pjpImportConflict.value ?: return
        val date = conflict.planDate ?: return
        deps.scope.launch {
            applyPjpConflictChoice(useExcel, conflict, date)
        }
    }

    fun cancelPjpImportConflicts() {
        // Cleared before the launch so the dialog closes at once, not after the refresh.
        clearPjpImportConflicts()
        deps.scope.launch {
            fetchPjpMonth(pjpYearMonth)
            fetchPjpWeek()
            deps.showSnackbar("Import finished — remaining dates kept as manual")
        }
    }

    internal fun finishPjpImportConflicts() {
        clearPjpImportConflicts()
        deps.scope.launch {
            fetchPjpMonth(pjpYearMonth)
            fetchPjpWeek()
            deps.showSnackbar("PJP import complete")
        }
    }

    private fun clearPjpImportConflicts() {
        pjpImportConflictQueue.clear()
        pjpImportConflictTotal = 0
        _pjpImportConflict.value = null
        _pjpImportConflictProgress.value = null
    }
}
