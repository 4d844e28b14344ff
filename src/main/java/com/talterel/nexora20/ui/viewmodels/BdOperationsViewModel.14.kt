package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// This part of the BdOperationsViewModel class holds the grievance create and resolve
// actions, which run as coroutines, set a saving flag, and report the outcome through
// an optional callback.
//
// Members of the class used here, declared in other parts:
//   fun fetchGrievances(force: Boolean, showWakeUi: Boolean)
class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    private val _isGrievanceSaving = MutableStateFlow(false)
    fun createGrievance(
        distributorId: Long,
        problemText: String,
        problemDate: String,
        complaintMode: String,
        emailSubject: String?,
        linkTodoId: Long?,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            _isGrievanceSaving.value = true
            try {
                // first() reads the current token once rather than collecting updates.
                val token = deps.tokenManager.accessToken.first() ?: run {
                    // return@launch still runs the finally block, so the saving flag is cleared
                    // even when no token is found. onDone gets false before leaving.
                    deps.showSnackbar("Not logged in"); onDone?.invoke(false); return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    deps.api.createBdGrievance(
                        token,
                        awBdGrievanceCreateRequest {
                            this.distributorId = distributorId
                            this.problemText = problemText
                            this.problemDate = problemDate
                            this.complaintMode = complaintMode
                            this.emailSubject = emailSubject
                            this.linkTodoId = linkTodoId
                        },
                    )
                }
                val body = resp.body()
                // Only an explicit success = false in the body counts as failure. A missing body
                // or a null success flag on an HTTP 2xx is treated as saved.
                if (resp.isSuccessful && body?.success != false) {
                    deps.showSnackbar("Grievance logged")
                    // The list is re-fetched only after a confirmed save, with force = true and no
                    // wake UI.
                    fetchGrievances(force = true, showWakeUi = false)
                    onDone?.invoke(true)
                } else {
                    deps.showSnackbar(body?.error?.message ?: "Unable to save grievance")
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "createGrievance", e)
                // An exception with no message falls back to the same text as an API failure.
                deps.showSnackbar(e.message ?: "Unable to save grievance")
                onDone?.invoke(false)
            } finally {
                // This runs on every exit path: success, API failure, early return and exception.
                // The flag therefore never stays stuck at true.
                _isGrievanceSaving.value = false
            }
        }
    }
    fun resolveGrievance(
        grievanceId: Long,
        solutionText: String,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            _isGrievanceSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in"); onDone?.invoke(false); return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    deps.api.resolvedBdGrievance(
                        token,
                        grievanceId,
                        awBdGrievanceResolveRequest { solution = solutionText },
                    )
                }
                val body = resp.body()
                // Same success rule as createGrievance.
                if (resp.isSuccessful && body?.success != false) {
                    deps.showSnackbar("Case closed")
                    fetchGrievances(force = true, showWakeUi = false)
                    onDone?.invoke(true)
                } else {
                    deps.showSnackbar(body?.error?.message ?: "Unable to close this case")
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "resolveGrievance", e)
                deps.showSnackbar(e.message ?: "Unable to close this case")
                onDone?.invoke(false)
            } finally {
                _isGrievanceSaving.value = false
            }
        }
    }
}
