package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.UserSession
import com.talterel.nexora20.ui.lock.AppLock
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AuthSessionViewModel(internal val deps: NexoraViewModelDeps) {

    private val _authState    = MutableStateFlow<AuthState>(AuthState.Idle)
    private val _userSession  = MutableStateFlow<UserSession?>(null)

    /**
     * Logs the caller in with username + password. On success, persists
     * tokens/session, remembers the username, and hands HOP/BD users to the
     * coordinator.
     */
    fun login(username: String, password: String) {
        // Stamp this login attempt.
        deps.authEpoch.incrementAndGet()
        deps.scope.launch {
            _authState.value = AuthState.Loading
            try {
                val response = deps.apiWithWakeRetry { loginResponse(username, password) }

                if (!response.isSuccessful) {
                    // 401 and 403 both read as bad credentials. A code of 0 gets the no-answer
                    // message, not the generic HTTP text.
                    val msg = when (response.code()) {
                        401, 403 -> "Invalid username or password"
                        502, 503, 504 ->
                            "NEXORA is starting up. Try again in a moment."
                        0 -> "No answer from NEXORA — check the internet and try again."
                        else -> plainHttpError("Could not sign in", response)
                    }
                    _authState.value = AuthState.Error(msg)
                    return@launch
                }

                val loginResponse = response.body()
                // Only an explicit success == false is rejected here. A null body or null success
                // flag falls through to the missing-data check below.
                if (loginResponse?.success == false) {
                    val msg = loginResponse.error?.message ?: "Invalid username or password"
                    _authState.value = AuthState.Error(msg)
                    return@launch
                }

                val loginData    = loginResponse?.data
                val accessToken  = loginData?.accessToken
                val refreshToken = loginData?.refreshToken
                val user         = loginData?.user
                val workspaceId  = user?.workspaceId

                // A non-null workspaceId also implies user is non-null from here on.
                if (accessToken == null || refreshToken == null || workspaceId == null) {
                    _authState.value = AuthState.Error("Login response missing data")
                    return@launch
                }

                // Persist auth tokens first.
                deps.tokenManager.saveTokens(accessToken, refreshToken, workspaceId)

                // Clear any stale session-expired notice — a successful login
                // is the end of that state.
                AppLock.markSignedIn()
                deps.consumeSessionExpired()

                val userSession = UserSession(
                    userId      = user?.id,
                    username    = user?.username ?: username.trim(),
                    fullName    = user?.fullName,
                    email       = user?.email,
                    phoneNumber = user?.phone,
                    role        = user?.role,
                    workspaceId = workspaceId,
                    isWorkspaceOwner = user?.isWorkspaceOwner == true
                )
                deps.tokenManager.saveUserSession(userSession)

                // Remember the username for future logins.
                deps.tokenManager.rememberUsername(username.trim())

                // The session is published before Success, so a collector reacting to Success
                // already sees the user.
                _userSession.value = userSession
                _authState.value   = AuthState.Success(accessToken)

                // Apply the web-saved theme for this account now, while the
                // fresh session exists.
                user?.uiTheme?.let { theme ->
                    if (theme.saved == true && !theme.theme.isNullOrBlank()) {
                        // A theme is stored only when it is marked saved and is non-blank.
                        // Otherwise the current local theme stays.
                        deps.tokenManager.saveTheme(theme.theme)
                    }
                }

                // Auto-configure + start the matching monitoring app. Tokens are
                // already saved.
                if (userSession.isHopUser || userSession.isBdUser) {
                    // Only HOP or BD users are handed over, and nothing happens when no
                    // coordinator is set.
                    deps.coordinator?.onLoginSuccess(userSession, accessToken)
                }
            } catch (e: SocketTimeoutException) {
                _authState.value = AuthState.Error("Server took too long to respond. Check internet and try again.")
            } catch (e: UnknownHostException) {
                _authState.value = AuthState.Error("No internet / DNS failed. Check emulator network.")
            } catch (e: IOException) {
                _authState.value = AuthState.Error(
                    e.message?.takeIf { it.isNotBlank() } ?: "Network error. Check connection and retry."
                )
            } catch (e: Exception) {
                Log.e("AuthSession", "Login error", e)
                _authState.value = AuthState.Error(e.message ?: "An error occurred")
            }
        }
    }
}
