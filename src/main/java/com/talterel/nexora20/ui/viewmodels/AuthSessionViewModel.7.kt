package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.WorkspaceUserData
import com.talterel.nexora20.data.model.WorkspaceUserStats
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Auth + workspace session cluster.
 */
class AuthSessionViewModel(internal val deps: NexoraViewModelDeps) {

    private val _workspaceUsers = MutableStateFlow<List<WorkspaceUserData>>(emptyList())
    private val _workspaceUserStats = MutableStateFlow<WorkspaceUserStats?>(null)
    private val _workspaceUsersTotal = MutableStateFlow(0)
    private val _workspaceUsersPage = MutableStateFlow(1)
    private val _workspaceUsersTotalPages = MutableStateFlow(0)
    private val _workspaceUsersSearch = MutableStateFlow("")
    private val _workspaceUsersRoleFilter = MutableStateFlow<String?>(null)
    private val _isWorkspaceUsersLoading = MutableStateFlow(false)
    private val _isWorkspaceUsersLoadingMore = MutableStateFlow(false)
    private val _forgotPasswordState = MutableStateFlow<ForgotPasswordState>(ForgotPasswordState.Idle)
    val forgotPasswordState: StateFlow<ForgotPasswordState> = _forgotPasswordState
    private var workspaceUsersSearchJob: Job? = null

    fun setWorkspaceUsersSearch(query: String) {
        // The query is stored at once so the search field reflects it, even though the fetch waits
        // for the debounce.
        _workspaceUsersSearch.value = query
        // Cancelling the pending job restarts the debounce, so a burst of keystrokes within 350 ms
        // leads to only one refetch, for the last query.
        workspaceUsersSearchJob?.cancel()
        // Debounce typing before refetching
        workspaceUsersSearchJob = deps.scope.launch {
            delay(350)
            fetchWorkspaceUsers(reset = true)
        }
    }

    fun setWorkspaceUsersRoleFilter(role: String?) {
        // Re-selecting the current role is ignored to avoid a redundant reload.
        if (_workspaceUsersRoleFilter.value == role) return
        _workspaceUsersRoleFilter.value = role
        fetchWorkspaceUsers(reset = true)
    }

    fun fetchWorkspaceUsers(reset: Boolean = true) {
        deps.scope.launch { loadWorkspaceUsers(reset) }
    }

    fun loadMoreWorkspaceUsers() {
        fetchWorkspaceUsers(reset = false)
    }

    fun clearWorkspaceUsersState() {
        // The pending debounced search is cancelled so it cannot refill the list after the state
        // is cleared.
        workspaceUsersSearchJob?.cancel()
        _workspaceUsers.value = emptyList()
        _workspaceUserStats.value = null
        _workspaceUsersTotal.value = 0
        _workspaceUsersPage.value = 1
        _workspaceUsersTotalPages.value = 0
        _workspaceUsersSearch.value = ""
        _workspaceUsersRoleFilter.value = null
        _isWorkspaceUsersLoading.value = false
        _isWorkspaceUsersLoadingMore.value = false
    }

    fun updateWorkspaceUserRole(userId: Long, role: String) {
        deps.scope.launch {
            try {
                // Without an access token this returns silently, with no snackbar.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.updateWorkspaceUserRole(token, userId, role)
                if (response.isSuccessful && response.body()?.success == true) {
                    val updated = response.body()?.data
                    if (updated != null) {
                        // The updated user replaces its entry locally so the new role shows before
                        // the refetch completes.
                        _workspaceUsers.value = _workspaceUsers.value.map { u ->
                            if (u.id == updated.id) updated else u
                        }
                    }
                    deps.showSnackbar("Role updated")
                    // The refetch restarts from the first page so totals and stats match the
                    // server.
                    fetchWorkspaceUsers(reset = true)
                } else {
                    deps.showSnackbar(
                        response.body()?.error?.message
                            ?: plainHttpError("Could not update role", response)
                    )
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Network error. Check connection and retry.")
            }
        }
    }

    fun resetForgotPasswordState() { _forgotPasswordState.value = ForgotPasswordState.Idle }

    fun forgotPassword(username: String, secretAnswer: String, newPassword: String) {
        deps.scope.launch {
            _forgotPasswordState.value = ForgotPasswordState.Loading
            try {
                // The repository takes newPassword before secretAnswer, the reverse of this
                // function's parameter order.
                val response = deps.repository.forgotPassword(username, newPassword, secretAnswer)
                if (response.isSuccessful && response.body()?.success == true) {
                    _forgotPasswordState.value = ForgotPasswordState.Success(
                        response.body()?.message ?: "Password reset successful"
                    )
                } else {
                    // The server's error message comes first, then its general message, then an
                    // HTTP-based fallback.
                    val msg = response.body()?.error?.message ?: response.body()?.message ?: plainHttpError("Could not reset password", response)
                    _forgotPasswordState.value = ForgotPasswordState.Error(msg)
                }
            } catch (e: Exception) {
                _forgotPasswordState.value = ForgotPasswordState.Error(e.message ?: "Network error. Check connection and retry.")
            }
        }
    }

    /**
     * onDone runs exactly once on every path, with true only when the server reports success.
     */
    fun requestPasswordResetEmail(username: String, onDone: (Boolean, String) -> Unit = { _, _ -> }) {
        deps.scope.launch {
            try {
                val response = deps.repository.requestPasswordReset(username)
                if (response.isSuccessful && response.body()?.success == true) {
                    onDone(true, response.body()?.message ?: "Check your email for a reset code")
                } else {
                    onDone(
                        false,
                        response.body()?.error?.message
                            ?: response.body()?.message
                            ?: plainHttpError("Could not send reset email", response)
                    )
                }
            } catch (e: Exception) {
                onDone(false, e.message ?: "Network error. Check connection and retry.")
            }
        }
    }
}
