package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.SignUpRequest
import com.talterel.nexora20.data.model.UserSession
import com.talterel.nexora20.data.model.WorkspaceUserData
import com.talterel.nexora20.data.model.WorkspaceUserStats
import com.talterel.nexora20.data.remote.ApiClient
import com.talterel.nexora20.ui.lock.AppLock
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AuthSessionViewModel {
    private val deps: NexoraViewModelDeps

    internal val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    internal val _userSession = MutableStateFlow(deps.tokenManager.getUserSession())

    val workspaceUsers: StateFlow<List<WorkspaceUserData>>
    val workspaceUserStats: StateFlow<WorkspaceUserStats>
    val workspaceUsersTotal: StateFlow<Int>
    val workspaceUsersSearch: StateFlow<String>
    val workspaceUsersRoleFilter: StateFlow<String>
    val isWorkspaceUsersLoading: StateFlow<Boolean>
    val isWorkspaceUsersLoadingMore: StateFlow<Boolean>

    fun signUp(
        companyName: String,
        fullName: String,
        phone: String,
        username: String,
        password: String,
        email: String?,
        category: String,
        secretQuestion: String? = null,
        secretAnswer: String? = null,
        inviteCode: String? = null,
        emailCode: String? = null
    ) {
        deps.authEpoch.incrementAndGet()
        deps.scope.launch {
            _authState.value = AuthState.Loading
            try {
                val response = deps.apiWithWakeRetry {
                    val body = SignUpRequest(
                        username = username.trim(),
                        password = password,
                        email = email?.trim()?.takeIf { it.isNotBlank() },
                        fullName = fullName.trim().takeIf { it.isNotBlank() },
                        phone = phone.trim().takeIf { it.isNotBlank() },
                        category = category,
                        workspaceName = companyName.trim(),
                        secretQuestion = secretQuestion,
                        secretAnswer = secretAnswer?.trim(),
                        email_code = emailCode?.trim(),
                        invite_code = inviteCode?.trim()
                    )
                    ApiClient.nexoraApi.signUp(
                        body = body
                    )
                }
                val api = response.body()
                // A 2xx response with no body passes this check, but it then fails the null checks
                // below and reports "Sign up response missing data".
                if (response.isSuccessful && (api == null || api.success)) {
                    val data = api?.data
                    val accessToken = data?.accessToken
                    val refreshToken = data?.refreshToken
                    val workspaceId = data?.workspaceId

                    // The null check on data also lets the code below read its fields without safe
                    // calls.
                    if (accessToken == null || refreshToken == null || workspaceId == null || data == null) {
                        _authState.value = AuthState.Error("Sign up response missing data")
                        return@launch
                    }

                    // Tokens are stored and the sign-in is marked before the session is built, so
                    // the stored tokens and workspace match the session saved next.
                    deps.tokenManager.saveTokens(accessToken, refreshToken, workspaceId)
                    AppLock.markSignedIn()
                    deps.consumeSessionExpired()

                    // Email and phone always come from the form input. Username and full name
                    // prefer the server's values and fall back to the trimmed input.
                    val user = UserSession(
                        userId = data.userId,
                        username = data.username ?: username.trim(),
                        fullName = data.fullName ?: fullName.trim().takeIf { it.isNotBlank() },
                        email = email?.trim()?.takeIf { it.isNotBlank() },
                        phone = phone.trim().takeIf { it.isNotBlank() },
                        role = data.role,
                        workspaceId = workspaceId,
                        false
                    )
                    deps.tokenManager.saveUserSession(user)
                    deps.tokenManager.rememberUsername(username.trim())
                    _userSession.value = user

                    // Success is emitted only after the session is stored and published, so
                    // observers of the auth state already see the new user session.
                    _authState.value = AuthState.Success(accessToken)

                    // The coordinator is notified only for these two user kinds. A null
                    // coordinator skips it.
                    if (user.isHopUser() || user.isBdUser()) deps.coordinator?.onLoginSuccess(
                        user,
                        accessToken
                    )
                } else {
                    // Error text falls back in order: the API's own error message, then the parsed
                    // HTTP error body, then a plain message built from the response.
                    val errorMsg = api?.error?.message
                        ?: deps.parseHttpErrorMessage(response.errorBody()?.string())
                        ?: plainHttpError("Sign up failed", response)
                    _authState.value = AuthState.Error(errorMsg)
                }
            } catch (e: SocketTimeoutException) {
                // Timeout and DNS failures get fixed messages. Any other exception is logged and
                // shows its own message.
                _authState.value =
                    AuthState.Error("Server took too long to respond. Try again.")
            } catch (e: UnknownHostException) {
                _authState.value = AuthState.Error("No internet / DNS failed.")
            } catch (e: Exception) {
                Log.e("AuthSession", "signUp error", e)
                _authState.value = AuthState.Error(e.message ?: "An error occurred")
            }
        }
    }

}
