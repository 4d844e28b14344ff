package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    private val _isDistributorPaymentSaving = MutableStateFlow(false)

    /**
     * onDone gets false on a missing token, a rejected response or an exception. The error message
     * comes from the server body, then the exception, then a fixed text.
     */
    fun deleteDistributorPaymentDeposit(depositId: Long, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            _isDistributorPaymentSaving.value = true
            try {
                // Reads the current token once rather than waiting for later values.
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    return@launch
                }
                val resp = deps.apiWithWakeRetry { deleteDistributorPaymentDepositResp(token, depositId) }
                val body = resp.body()
                // A 2xx reply with no body counts as success; only an explicit success=false or a
                // non-2xx status fails.
                if (!resp.isSuccessful || body?.success == false) {
                    deps.showSnackbar(body?.error?.message ?: "Unable to delete deposit")
                    onDone?.invoke(false)
                    return@launch
                }
                deps.showSnackbar("Deposit deleted")
                // The status refresh runs before onDone(true), so callers are notified only after
                // the refresh call returns.
                fetchDistributorPaymentStatus(true)
                onDone?.invoke(true)
            } catch (e: Exception) {
                Log.e("BdOps", "deleteDistributorPaymentDeposit", e)
                deps.showSnackbar(e.message ?: "Unable to delete deposit")
                onDone?.invoke(false)
            } finally {
                // Runs on every exit, including the missing-token return and exceptions, so the
                // saving flag is cleared.
                _isDistributorPaymentSaving.value = false
            }
        }
    }

    fun setDistributorCdRate(
        distributorId: Long,
        season: String,
        category: String,
        cdPercent: Double,
        onDone: ((Boolean) -> Unit)? = null,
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
                val resp = deps.apiWithWakeRetry {
                    setDistributorCdRateResp(token, distributorId, season, category, cdPercent)
                }
                val body = resp.body()
                if (!resp.isSuccessful || body?.success == false) {
                    deps.showSnackbar(body?.error?.message ?: "Unable to update CD discount")
                    onDone?.invoke(false)
                    return@launch
                }
                deps.showSnackbar("CD discount updated")
                fetchDistributorPaymentStatus(true)
                onDone?.invoke(true)
            } catch (e: Exception) {
                Log.e("BdOps", "setDistributorCdRate", e)
                deps.showSnackbar(e.message ?: "Unable to update CD discount")
                onDone?.invoke(false)
            } finally {
                // Clears the same flag as deleteDistributorPaymentDeposit, on every exit path.
                _isDistributorPaymentSaving.value = false
            }
        }
    }
}
