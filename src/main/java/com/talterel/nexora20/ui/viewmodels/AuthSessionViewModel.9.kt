package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.UserSession
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class AuthSessionViewModel(internal val deps: NexoraViewModelDeps) {
    internal val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    private val _bootWarmReady = MutableStateFlow(false)
    private val warmBootStarted = AtomicBoolean(false)
    internal val _userSession = MutableStateFlow<UserSession?>(null)

    /** Recovery PINs are retired; this only tells the user to set a secret question. */
    fun setRecoveryPin(pin: String) {
        deps.scope.launch { deps.showSnackbar("Recovery PIN is retired — set a secret question instead.") }
    }

    private val _deleteAccountState = MutableStateFlow<DeleteAccountState>(DeleteAccountState.Idle)
    val deleteAccountState: StateFlow<DeleteAccountState> = _deleteAccountState

    fun resetDeleteAccountState() {
        _deleteAccountState.value = DeleteAccountState.Idle
    }

    fun deleteMyAccount(password: String, onSuccess: () -> Unit) {
        deps.scope.launch {
            _deleteAccountState.value = DeleteAccountState.Loading
            try {
                val token = deps.tokenManager.accessToken.first()
                // With no stored token, no request is sent.
                if (token == null) {
                    _deleteAccountState.value = DeleteAccountState.Error("Not logged in")
                    return@launch
                }
                val response = deps.repository.deleteMyAccount(token, password)
                // A 2xx reply still counts as failure unless the body also reports success true.
                if (response.isSuccessful && response.body()?.success == true) {
                    _deleteAccountState.value = DeleteAccountState.Success
                    // onSuccess runs before logout, while the session and tokens are still in
                    // place.
                    onSuccess()
                    logout()
                } else {
                    // The nested error message wins over the top-level message, and the generic
                    // HTTP text is the last fallback.
                    val msg = response.body()?.error?.message
                        ?: response.body()?.message
                        ?: plainHttpError("Could not delete account", response)
                    _deleteAccountState.value = DeleteAccountState.Error(msg)
                }
            } catch (e: Exception) {
                // Any exception ends in Error, never leaving the state at Loading.
                _deleteAccountState.value = DeleteAccountState.Error(
                    e.message ?: "Network error. Check connection and retry."
                )
            }
        }
    }

    fun logout() {
        // The epoch is bumped before any state is cleared, so cleanup still queued from an earlier
        // logout sees a mismatch and stops.
        val epoch = deps.authEpoch.incrementAndGet()
        _userSession.value = null
        _authState.value = AuthState.Idle
        resetShellNav()
        clearWorkspaceUsersState()
        warmBootStarted.set(false)
        _bootWarmReady.value = true
        deps.coordinator?.clearAllFeatureState(epoch)
        // Each cleanup step stops if a newer login/logout has bumped the auth epoch meanwhile.
        deps.scope.launch(Dispatchers.IO) {
            if (deps.authEpoch.get() != epoch) return@launch
            // runCatching keeps one failing clear from skipping the clears after it.
            runCatching { deps.tokenManager.clearTokens() }
            if (deps.authEpoch.get() != epoch) return@launch
            runCatching { deps.partyMasterCache.clear() }
            if (deps.authEpoch.get() != epoch) return@launch
            runCatching { deps.gdriveFileCache.clear() }
            if (deps.authEpoch.get() != epoch) return@launch
            runCatching { deps.tokenManager.clearMarketVisitFormDraft() }
        }
    }

    /** Dev shortcut: signs in with a dummy token and an admin session. */
    fun bypassLogin() {
        // Nothing is written to tokenManager here; only the in-memory state changes.
        _authState.value = AuthState.Success("dummy_dev_token")
        _userSession.value = UserSession(
            id = 0,
            username = "dev",
            role = "hop_admin",
            ventureCode = "house_of_prizm"
        )
    }

    fun updateTheme(theme: String) {
        deps.scope.launch {
            // The theme is saved locally first, so it persists even with no token or a failed
            // server call.
            deps.tokenManager.saveTheme(theme)
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                deps.repository.setMyUiTheme(token, theme)
            } catch (e: Exception) {
                // Server sync is best-effort; the theme is already saved locally.
            }
        }
    }

    fun clearOnLogout() {}
}
