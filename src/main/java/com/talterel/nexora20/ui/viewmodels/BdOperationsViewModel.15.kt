package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.AddGrievanceFollowUpRequest
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.data.model.DistributorSecondarySalesItem
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Holds BD operations state and runs its network calls on deps.scope; every call reads the access
 * token first and fails early without one.
 */
class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps
) {
    private val _isGrievanceSaving = MutableStateFlow(false)
    private val _isDistributorSecondarySalesLoading = MutableStateFlow(false)
    private val _distributorSecondarySalesError = MutableStateFlow<String?>(null)
    private val _distributorSecondarySales =
        MutableStateFlow<List<DistributorSecondarySalesItem>>(emptyList())

    private val _distributors = MutableStateFlow<List<DistributorParty>>(emptyList())
    val distributors: StateFlow<List<DistributorParty>> = _distributors

    /**
     * onDone receives false with a message when the token is missing, the save fails or an
     * exception is thrown, and (true, null) after a successful save.
     */
    fun addGrievanceFollowUp(grievanceId: Long, followUpText: String, onDone: ((ok: Boolean, message: String?) -> Unit)? = null) {
        deps.scope.launch {
            _isGrievanceSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    onDone?.invoke(false, "Not logged in")
                    return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    deps.api.addGrievanceFollowUp(
                        bearer = "Bearer $token",
                        grievanceId = grievanceId,
                        body = AddGrievanceFollowUpRequest(followUpText = followUpText)
                    )
                }
                // A response with no body or no success flag still counts as saved here, unlike
                // the secondary sales check, which needs success == true.
                if (resp.isSuccessful && resp.body()?.success != false) {
                    if (resp.body()?.reopened == true) deps.showSnackbar("Case reopened with follow-up")
                    else deps.showSnackbar("Follow-up saved")
                    // force makes the grievance list reload even if a fetch is already running, so
                    // the new follow-up appears.
                    fetchGrievances(force = true, showWakeUi = false)
                    onDone?.invoke(true, null)
                } else {
                    val msg = resp.body()?.error?.message ?: "Unable to save follow-up"
                    onDone?.invoke(false, msg)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "addGrievanceFollowUp", e)
                onDone?.invoke(false, e.message ?: "Unable to save follow-up")
            } finally {
                // Runs on the early not-logged-in return too, so the saving flag never stays true.
                _isGrievanceSaving.value = false
            }
        }
    }

    fun fetchDistributorSecondarySales(force: Boolean = false) {
        // Skips a second load while one is running; force starts another anyway.
        if (!force && _isDistributorSecondarySalesLoading.value) return
        deps.scope.launch {
            _isDistributorSecondarySalesLoading.value = true
            _distributorSecondarySalesError.value = null
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    _distributorSecondarySalesError.value = "Not logged in"
                    return@launch
                }
                val resp = deps.apiWithWakeRetry { deps.api.bdDistributorSecondarySales("Bearer $token") }
                if (resp.isSuccessful && resp.body()?.success == true) {
                    // Entries for parties known to be inactive are left out
                    val inactiveIds = _distributors.value
                        .filter { !it.isActiveParty() }
                        .mapNotNull { it.id }
                        .toSet()
                    _distributorSecondarySales.value = resp.body()?.data?.distributors.orEmpty()
                        .filter { it.isActiveParty() }
                        .filter { it.distributorId == null || it.distributorId !in inactiveIds }
                } else {
                    _distributorSecondarySalesError.value =
                        resp.body()?.error?.message ?: plainHttpError("Unable to load secondary sales", resp)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope stops the coroutine instead of showing up as a
                // load error.
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "fetchDistributorSecondarySales", e)
                _distributorSecondarySalesError.value = e.message ?: "Unable to load secondary sales"
            } finally {
                _isDistributorSecondarySalesLoading.value = false
            }
        }
    }

}
