package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.local.TokenManager
import com.talterel.nexora20.data.model.NexoraShell
import com.talterel.nexora20.data.model.UserSession
import com.talterel.nexora20.data.model.WorkspaceUserData
import com.talterel.nexora20.data.model.WorkspaceUserStats
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Mirrors TokenManager's persisted session and preference flows into StateFlows that the UI reads,
 * and tracks the state of the auth-related flows.
 */
class AuthSessionViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    // -------------------------------------------------------------------------
    // Auth state
    // -------------------------------------------------------------------------
    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState: StateFlow<AuthState> = _authState

    /** Whether the warm boot preload is ready. */
    private val _bootWarmReady = MutableStateFlow(false)
    val bootWarmReady: StateFlow<Boolean> = _bootWarmReady

    /** Guards [warmBootPreload] against starting twice. */
    private val warmBootStarted = AtomicBoolean(false)

    /** Remembered usernames, synced from the token manager. */
    private val _rememberedUsernames = MutableStateFlow<List<String>>(emptyList())
    val rememberedUsernames: StateFlow<List<String>> = _rememberedUsernames

    /** The most recently used username. */
    private val _lastUsername = MutableStateFlow<String?>(null)
    val lastUsername: StateFlow<String?> = _lastUsername

    /** Stores user session details */
    private val _userSession = MutableStateFlow<UserSession?>(null)
    val userSession: StateFlow<UserSession?> = _userSession

    /** Active colour theme. */
    val currentTheme: StateFlow<String> = deps.tokenManager.theme
        .stateIn(deps.scope, SharingStarted.WhileSubscribed(5_000), "sapphire_glass")

    /** Saved brain-dump drawer order. */
    val bdDrawerOrder: StateFlow<List<String>> = deps.tokenManager.bdDrawerOrder
        .stateIn(deps.scope, SharingStarted.WhileSubscribed(5_000), TokenManager.DEFAULT_BD_DRAWER_ORDER)

    /**
     * Widened to Boolean? so the null initial value means "not loaded yet", which stays distinct
     * from a stored false.
     */
    val reminderSetupDone: StateFlow<Boolean?> = deps.tokenManager.reminderSetupDone
        .map { it as Boolean? }
        .stateIn(deps.scope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Last saved Y fraction of the quick handle.
     */
    val quickHandleYFraction: StateFlow<Float> = deps.tokenManager.quickHandleYFraction
        .stateIn(deps.scope, SharingStarted.WhileSubscribed(5_000), 0.5f)

    /**
     * Last BrainDump inner view id.
     */
    var bdCurrentView: String = "home"

    /**
     * Last Hop inner view id.
     */
    var hopCurrentView: String = "dashboard"

    private val _bootVolumePercent = MutableStateFlow(
        35
    )
    val bootVolumePercent: StateFlow<Int> = _bootVolumePercent
    private val _interfaceLanguage = MutableStateFlow(
        "en"
    )
    val interfaceLanguage: StateFlow<String> = _interfaceLanguage
    private val _helpLanguage = MutableStateFlow(
        "en"
    )
    val helpLanguage: StateFlow<String> = _helpLanguage
    /**
     * Each collector starts only once deps reports ready. Until then these flows hold their
     * defaults, such as 35 and "en".
     */
    init {
        deps.launchAfterReady {
            deps.tokenManager.bootVolumePercent.collect { v ->
                _bootVolumePercent.value =
                    v
            }
        }
        deps.launchAfterReady {
            deps.tokenManager.interfaceLanguage.collect { code -> _interfaceLanguage.value = code }
        }
        deps.launchAfterReady {
            deps.tokenManager.helpLanguage.collect { code -> _helpLanguage.value = code }
        }
        deps.launchAfterReady {
            deps.tokenManager.rememberedUsernames.collect { names -> _rememberedUsernames.value = names }
        }

        /** Restore a saved session if still idle, then keep following session changes. */
        deps.launchAfterReady {
            // A failed read or restore is swallowed here, so the session collection below still
            // starts and the state stays Idle.
            runCatching {
                val restoredSession = deps.tokenManager.userSession.first()
                val savedToken = deps.tokenManager.accessToken.first()
                // Restores only when both a session and a non-blank token are stored, and only
                // while still Idle, so a login that finished first is never overwritten by stale
                // stored data.
                if (restoredSession != null && !savedToken.isNullOrBlank() && _authState.value is AuthState.Idle) {
                    _userSession.value = restoredSession
                    _authState.value = AuthState.Success(savedToken)
                    val savedShell = deps.tokenManager.lastActiveShell.first()
                    // An "ADMIN" shell is never restored. A name that is not a NexoraShell
                    // constant makes valueOf throw, which becomes null rather than aborting the
                    // restore.
                    if (savedShell != null && savedShell != "ADMIN") {
                        founderActiveShell = runCatching { NexoraShell.valueOf(savedShell) }.getOrNull()
                    }
                    // Runs only on a successful restore. A fresh start with no saved session does
                    // not trigger it here.
                    warmBootPreload()
                }
            }
            // Starts only after the restore attempt. While Idle, stored session changes are
            // ignored, so no session shows before sign-in.
            deps.tokenManager.userSession.collect { session ->
                if (_authState.value !is AuthState.Idle) _userSession.value = session
            }
        }
    }
    private val _workspaceUsers = MutableStateFlow<List<WorkspaceUserData>>(emptyList())
    val workspaceUsers: StateFlow<List<WorkspaceUserData>> = _workspaceUsers
    private val _workspaceUserStats = MutableStateFlow<WorkspaceUserStats?>(null)
    val workspaceUserStats: StateFlow<WorkspaceUserStats?> = _workspaceUserStats
    private val _workspaceUsersTotal = MutableStateFlow(0)
    val workspaceUsersTotal: StateFlow<Int> = _workspaceUsersTotal
    /**
     * Paging starts at page 1, and total pages stay 0 until a count is set.
     */
    private val _workspaceUsersPage = MutableStateFlow(1)
    private val _workspaceUsersTotalPages = MutableStateFlow(0)
    private val _workspaceUsersSearch = MutableStateFlow("")
    val workspaceUsersSearch: StateFlow<String> = _workspaceUsersSearch
    private val _workspaceUsersRoleFilter = MutableStateFlow<String?>(null)
    val workspaceUsersRoleFilter: StateFlow<String?> = _workspaceUsersRoleFilter
    private val _isWorkspaceUsersLoading = MutableStateFlow(false)
    val isWorkspaceUsersLoading: StateFlow<Boolean> = _isWorkspaceUsersLoading
    private val _isWorkspaceUsersLoadingMore = MutableStateFlow(false)
    val isWorkspaceUsersLoadingMore: StateFlow<Boolean> = _isWorkspaceUsersLoadingMore
    // -------------------------------------------------------------------------
    // Forgot password state
    // -------------------------------------------------------------------------
    private val _forgotPasswordState = MutableStateFlow<ForgotPasswordState>(ForgotPasswordState.Idle)
    val forgotPasswordState: StateFlow<ForgotPasswordState> = _forgotPasswordState
    /**
     * Null means not yet known, which is distinct from false.
     */
    private val _recoveryPinHasBeenSet = MutableStateFlow<Boolean?>(null)
    val recoveryPinHasBeenSet: StateFlow<Boolean?> = _recoveryPinHasBeenSet
    private val _hasSecretQuestion = MutableStateFlow<Boolean?>(null)
    val hasSecretQuestion: StateFlow<Boolean?> = _hasSecretQuestion
    // Fetched secret questions
    private val _secretQuestions = MutableStateFlow<List<String>>(emptyList())
    val secretQuestions: StateFlow<List<String>> = _secretQuestions
    // -------------------------------------------------------------------------
    // Delete account state
    // -------------------------------------------------------------------------
    private val _deleteAccountState = MutableStateFlow<DeleteAccountState>(DeleteAccountState.Idle)
    val deleteAccountState: StateFlow<DeleteAccountState> = _deleteAccountState
}
