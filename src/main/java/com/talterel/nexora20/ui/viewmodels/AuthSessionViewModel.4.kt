package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.HelpLanguages
import com.talterel.nexora20.data.model.NexoraShell
import com.talterel.nexora20.data.model.UserSession
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class AuthSessionViewModel(
    internal val deps: NexoraViewModelDeps,
) {

    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)

    private val _bootWarmReady = MutableStateFlow(false)

    private val warmBootStarted = AtomicBoolean(false)

    private val _userSession = MutableStateFlow<UserSession?>(null)

    private val _bootVolumePercent = MutableStateFlow(90)

    fun setBootVolumePercent(percent: Int) {
        // Out-of-range input is clamped, so 150 becomes 100 and -5 becomes 0.
        val p = percent.coerceIn(0, 100)
        _bootVolumePercent.value = p
        deps.scope.launch { deps.tokenManager.saveBootVolumePercent(p) }
    }

        private val _interfaceLanguage = MutableStateFlow(HelpLanguages.DEFAULT_INTERFACE_LANGUAGE)

    private val _helpLanguage = MutableStateFlow(HelpLanguages.STORAGE_ENGLISH)

    fun setInterfaceLanguage(code: String) {
        val norm = HelpLanguages.normalize(code)
        _interfaceLanguage.value = norm
        deps.scope.launch { deps.tokenManager.saveInterfaceLanguage(norm) }
    }

    fun setHelpLanguage(code: String) {
        val norm = HelpLanguages.normalize(code)
        _helpLanguage.value = norm
        deps.scope.launch { deps.tokenManager.saveHelpLanguage(norm) }
    }

    fun warmBootPreload() {
        // Only the first call runs the preload. Later calls just mark boot ready, even if that
        // first run is still in progress.
        if (!warmBootStarted.compareAndSet(false, true)) {
            _bootWarmReady.value = true
            return
        }
        deps.scope.launch {
            try {
                val session = _userSession.value ?: deps.tokenManager.getUserSession().first()
                val token = deps.tokenManager.getAccessToken().first()
                // With no session or a blank token, boot is marked ready and nothing is restored.
                if (session == null || token.isNullOrBlank()) {
                    _bootWarmReady.value = true
                    return@launch
                }
                _userSession.value = session
                // Only an Idle state is promoted, so a login result or error already set is not
                // overwritten.
                if (_authState.value is AuthState.Idle) {
                    _authState.value = AuthState.Success(token)
                }
                if (founderActiveShell == null) {
                    deps.tokenManager.getLastActiveShell().first()?.let { shellName ->
                        if (shellName != "ADMIN") {
                            // An "ADMIN" value or an unknown name leaves the shell unset. For an
                            // unknown name, valueOf throws and runCatching turns that into null.
                            founderActiveShell = runCatching { NexoraShell.valueOf(shellName) }.getOrNull()
                        }
                    }
                }

                // Boot is marked ready before the coordinator preload starts.
                _bootWarmReady.value = true

                when {
                    session.isHopUser() -> deps.coordinator?.onWarmBootPreload(session, token)
                    session.isBdUser() -> deps.coordinator?.onWarmBootPreload(session, token)
                }
                val path = deps.tokenManager.getLastActiveShell().first()
                // Hop users are excluded because they were already preloaded above.
                if (session.isWorkspaceOwner() && path == "BUSINESS" && !session.isHopUser()) {
                    deps.coordinator?.onWarmBootPreload(session, token)
                }
            } catch (e: Exception) {
                Log.e("AuthSession", "warmBootPreload", e)
                _bootWarmReady.value = true
            }
        }
    }

}
