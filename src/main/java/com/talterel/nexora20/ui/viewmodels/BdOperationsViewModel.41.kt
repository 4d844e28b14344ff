package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.DsrMarketVisit
import com.talterel.nexora20.data.model.DsrMarketVisitRequest
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps
) {
    private val _dsrVisits = MutableStateFlow<List<DsrMarketVisit>>(emptyList())

    private val _dsrArchiveVisits = MutableStateFlow<List<DsrMarketVisit>>(emptyList())

    private val _isDsrSaving = MutableStateFlow(false)

    private val _dsrError = MutableStateFlow<String?>(null)

    private val _dsrDrafts    = MutableStateFlow<List<DsrMarketVisit>>(emptyList())

    /** Creates a DSR visit on the server, then refreshes the DSR lists and reports the outcome. */
    fun saveDsrVisit(
        request: DsrMarketVisitRequest,
        onSuccess: () -> Unit
    ) {
        deps.scope.launch {
            _isDsrSaving.value = true
            _dsrError.value    = null
            try {
                // With no token the call is skipped and only the error is set.
                val token = deps.tokenManager.accessToken.first() ?: run {
                    _dsrError.value = "Not logged in"; return@launch
                }
                val resp = deps.repository.createDsrMarketVisit(token, request)
                // Counts as saved only when the HTTP call succeeded, the body's success flag is
                // true and data is present; anything else takes the error branch.
                if (resp.isSuccessful && resp.body()?.success == true && resp.body()?.data != null) {
                    val isNewDistProspect = shouldSyncApproachFromVisit(request)
                    deps.showSnackbar(
                        when {
                            // Draft is checked first, so a draft never gets the Approach message.
                            request.isDraft == true -> "Draft visit saved on server"
                            isNewDistProspect -> "Visit saved \u2014 also in Approach (not Active until you confirm)"
                            else -> "Visit saved on server"
                        }
                    )
                    // On failure the local form draft is kept.
                    clearMarketVisitFormDraft() // remove local draft once server save succeeds
                    fetchDsrVisits(visitDate = request.visitDate)
                    fetchDsrDrafts()
                    fetchDsrOpenDays()
                    fetchDsrReportTree()
                    if (shouldSyncApproachFromVisit(request)) fetchApproachDistributors()
                    onSuccess()
                } else {
                    // Prefers the server's error message and falls back to the HTTP status code.
                    _dsrError.value = resp.body()?.error?.message ?: "Server save failed: ${resp.code()}"
                }
            } catch (e: Exception) {
                _dsrError.value = e.message ?: "Server save failed"
                Log.e("BdOps", "saveDsrVisit", e)
            } finally {
                // Runs on every exit, including the early return for a missing token and thrown
                // exceptions, so saving never stays true.
                _isDsrSaving.value = false
            }
        }
    }

    /**
     * Updates a DSR visit on the server and replaces it in the local visit, archive and draft lists.
     */
    fun updateDsrVisit(
        visitId: Long,
        request: DsrMarketVisitRequest,
        onSuccess: () -> Unit = {}
    ) {
        deps.scope.launch {
            _isDsrSaving.value = true
            _dsrError.value = null
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    _dsrError.value = "Not logged in"; return@launch
                }
                val resp = deps.repository.updateDsrMarketVisit(token, visitId, request)
                if (resp.isSuccessful && resp.body()?.success == true && resp.body()?.data != null) {
                    deps.showSnackbar("Visit updated on server")
                    // Both non-null assertions hold because the condition above already checked
                    // body and data.
                    val updated = resp.body()!!.data!!
                    // Replaces matching entries by id so lists show the server copy before the
                    // refetches finish; a visit absent from a list is not added.
                    _dsrVisits.value = _dsrVisits.value.map { if (it.id == visitId) updated else it }
                    _dsrArchiveVisits.value = _dsrArchiveVisits.value.map { if (it.id == visitId) updated else it }
                    _dsrDrafts.value = _dsrDrafts.value.map { if (it.id == visitId) updated else it }
                    fetchDsrVisits(visitDate = request.visitDate)
                    fetchDsrDrafts()
                    fetchDsrOpenDays()
                    fetchDsrReportTree()
                    if (shouldSyncApproachFromVisit(request)) fetchApproachDistributors()
                    onSuccess()
                } else {
                    _dsrError.value = resp.body()?.error?.message ?: "Server update failed: ${resp.code()}"
                    // Unlike saveDsrVisit, failures here also surface as a snackbar.
                    deps.showSnackbar(_dsrError.value ?: "Update failed")
                }
            } catch (e: Exception) {
                _dsrError.value = e.message ?: "Server update failed"
                deps.showSnackbar(_dsrError.value ?: "Update failed")
                Log.e("BdOps", "updateDsrVisit", e)
            } finally {
                _isDsrSaving.value = false
            }
        }
    }

}
