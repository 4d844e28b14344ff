package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.local.TokenManager
import com.talterel.nexora20.data.model.NexoraShell
import com.talterel.nexora20.data.model.UserSession
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Every save below is launched on deps.scope and not awaited, so callers return before the write
 * has finished.
 */
class AuthSessionViewModel internal constructor(internal val deps: NexoraViewModelDeps) {

    // ── Auth & Session State ─────────────────────────────────────────────────

    val authState: StateFlow<AuthState>

    val bootWarmReady: StateFlow<Boolean>

    val rememberedUsernames: StateFlow<List<String>>

    /** Last successful login username. */
    val lastUsername: StateFlow<String>


    internal val _userSession: MutableStateFlow<UserSession>

    val userSession: StateFlow<UserSession>

    val currentTheme: StateFlow<String>

    val bdDrawerOrder: StateFlow<List<String>>

    val reminderSetupDone: StateFlow<Boolean>

    val quickHandleYFraction: StateFlow<Float>

    var bdCurrentView: String = "home"

    fun markReminderSetupDone() {
        deps.scope.launch { deps.tokenManager.markReminderSetupDone() }
    }

    fun saveBdDrawerOrder(order: List<String>) {
        deps.scope.launch { deps.tokenManager.saveBdDrawerOrder(order) }
    }

    fun resetBdDrawerOrder() {
        deps.scope.launch { deps.tokenManager.saveBdDrawerOrder(TokenManager.DEFAULT_BD_DRAWER_ORDER) }
    }

    /**
     * The fraction is passed through as given; no range is enforced here.
     */
    fun saveQuickHandleYFraction(fraction: Float) {
        deps.scope.launch { deps.tokenManager.saveQuickHandleYFraction(fraction) }
    }

    var bdDistributorZoneSection: String? = null

    var bdSettingsSection: String? = null

    var bdOrderDeskTab: Int = 0

    var bdTodoReturnView: String? = null

    var hopCurrentView: String = "dashboard"

    var founderActiveShell: NexoraShell? = null

    /**
     * Per-shell settings are keyed by shell.name, so renaming a NexoraShell constant changes which
     * stored value is read.
     */
    fun shellThemeFlow(shell: NexoraShell): Flow<String> = deps.tokenManager.shellTheme(shell.name)

    fun updateShellTheme(shell: NexoraShell, theme: String) {
        deps.scope.launch { deps.tokenManager.saveShellTheme(shell.name, theme) }
    }

    fun shellCompanyNameFlow(shell: NexoraShell): Flow<String> = deps.tokenManager.shellCompanyName(shell.name)

    fun shellCompanyGstFlow(shell: NexoraShell): Flow<String> = deps.tokenManager.shellCompanyGst(shell.name)

    fun updateShellCompany(shell: NexoraShell, companyName: String, gstNumber: String?) {
        deps.scope.launch {
            deps.tokenManager.saveShellCompany(shell.name, companyName, gstNumber)
            // The snackbar runs only after saveShellCompany returns, and is skipped if that call
            // throws.
            deps.showSnackbar("Saved")
        }
    }

    /** Persists the last active shell, unless it is null or ADMIN. */
    fun saveLastActiveShell(shell: NexoraShell?) {
        // A null or ADMIN shell returns early, leaving whatever shell was saved before in place.
        if (shell == null || shell == NexoraShell.ADMIN) return
        deps.scope.launch { deps.tokenManager.saveLastActiveShell(shell.name) }
    }

    internal fun applyProfileSession(session: UserSession) {
        _userSession.value = session
    }

    /** Resets the shell navigation state to its defaults. */
    fun resetShellNav() {
        // These defaults must match the field initializers, so a reset looks the same as a fresh
        // start.
        bdCurrentView = "home"
        bdDistributorZoneSection = null
        bdSettingsSection = null
        bdOrderDeskTab = 0
        bdTodoReturnView = null
        hopCurrentView = "dashboard"
        founderActiveShell = null
    }

    /**
     * Suspends for a one-time read from tokenManager instead of using bootVolumePercent.
     */
    suspend fun resolvedBootVolumePercent(): Int = deps.tokenManager.bootVolumePercentOnce()

    val bootVolumePercent: StateFlow<Int>

    val interfaceLanguage: StateFlow<String>

    val helpLanguage: StateFlow<String>
}
