package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.DistributorGrievance
import com.talterel.nexora20.data.model.GrievanceDistributorOption
import com.talterel.nexora20.data.model.SetDistributorTdsApplicableRequest
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Holds distributor TDS and grievance state. Every request runs in deps.scope and reads the access
 * token fresh each time.
 */
class BdOperationsViewModel(
  internal val deps: NexoraViewModelDeps
) {

    private val _isDistributorPaymentSaving = MutableStateFlow(false)

    private val _isGrievancesLoading = MutableStateFlow(false)

    private val _grievances = MutableStateFlow<List<DistributorGrievance>>(emptyList())
    val grievances: StateFlow<List<DistributorGrievance>> = _grievances.asStateFlow()

    private val _grievanceDistributors = MutableStateFlow<List<GrievanceDistributorOption>>(emptyList())
    private val _grievanceOpenCount = MutableStateFlow(0)
    private val _grievanceClosedCount = MutableStateFlow(0)
    private val _grievanceError = MutableStateFlow<String?>(null)

    /**
     * onDone receives true only after the server accepts the change. The not-logged-in, rejected
     * and exception paths each pass false.
     */
    fun setDistributorTdsApplicable(
        distributorId: Long,
        season: String,
        category: String,
        tdsApplicable: Boolean,
        onDone: ((Boolean) -> Unit)? = null
    ) {
        deps.scope.launch {
            _isDistributorPaymentSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    return@launch
                }

                val resp = deps.apiWithWakeRetry() {
                    deps.api.setDistributorTdsApplicable(
                        token = bearer(token),
                        distributorId = distributorId,
                        request = SetDistributorTdsApplicableRequest(
                            season = season,
                            category = category,
                            tdsApplicable = tdsApplicable
                        )
                    )
                }

                // A missing body or a null success flag counts as success. Only an explicit
                // success=false, or a non-2xx status, is treated as failure.
                if (resp.isSuccessful && resp.body()?.success != false) {
                    deps.showSnackbar(if (tdsApplicable) "TDS applicable: Yes" else "TDS applicable: No")
                    // Reload payment status so the list shows the new TDS flag.
                    fetchDistributorPaymentStatus(true)
                    onDone?.invoke(true)
                } else {
                    val msg = resp.body()?.error?.message ?: "Unable to update TDS"
                    deps.showSnackbar(msg)
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "setDistributorTdsApplicable", e)
                deps.showSnackbar(e.message ?: "Unable to update TDS")
                onDone?.invoke(false)
            } finally {
                // This runs on every exit, including the early not-logged-in return, so the saving
                // flag cannot stay stuck at true.
                _isDistributorPaymentSaving.value = false
            }
        }
    }

    // ── GRIEVANCES ──────────────────────────────────────────────────────────

    fun fetchGrievances(force: Boolean = false, showWakeUi: Boolean = true) {
        // Skips a second load while one is running. force bypasses this check and starts another
        // load anyway.
        if (!force && _isGrievancesLoading.value) return
        deps.scope.launch {
            _isGrievancesLoading.value = true
            // Clear any earlier error so a successful retry does not keep showing an old message.
            _grievanceError.value      = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) { _grievanceError.value = "Not logged in"; return@launch }

                val resp = deps.apiWithWakeRetry(showWakeUi) {
                    deps.api.listGrievances(bearer(token))
                }
                if (resp.isSuccessful && resp.body()?.success != false) {
                    val data = resp.body()?.data
                    _grievances.value      = data?.grievances ?: emptyList()
                    // If openCount is absent, fall back to the size of the open list. If both are
                    // absent, use 0.
                    _grievanceOpenCount.value   = data?.openCount ?: (data?.open?.size ?: 0)
                    _grievanceClosedCount.value = data?.closedCount ?: (data?.closed?.size ?: 0)
                } else {
                    _grievanceError.value = plainHttpError("Unable to load grievances", resp)
                }

                // Also load the distributor options for the grievance form
                val distResp = deps.apiWithWakeRetry(false) {
                    deps.api.listDistributors(bearer(token))
                }
                // On failure, the previous distributor options are kept and no grievance error is
                // set.
                if (distResp.isSuccessful && distResp.body()?.success != false) {
                    _grievanceDistributors.value = distResp.body()?.data?.distributors ?: emptyList()
                }

            } catch (e: Exception) {
                Log.e("BdOps", "fetchGrievances", e)
                _grievanceError.value = e.message ?: "Unable to load grievances"
            } finally {
                _isGrievancesLoading.value = false
            }
        }
    }

}
