package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.NexoraShell
import com.talterel.nexora20.data.model.UserSession
import com.talterel.nexora20.data.model.WorkspaceUserData
import com.talterel.nexora20.data.model.WorkspaceUserStats
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import com.talterel.nexora20.data.local.TokenManager
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import android.content.Context
import android.util.Log
import com.talterel.nexora20.data.model.HelpLanguages
import com.talterel.nexora20.ui.lock.AppLock
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import com.talterel.nexora20.data.model.SignUpRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.Dispatchers


/**
 * Holds the state for sign-in, session, boot and theme settings, the
 * workspace user list and its paging and search, and the forgot-password
 * and account deletion flows.
 *
 * Mirrors TokenManager's persisted session and preference flows into StateFlows that the UI reads,
 * and tracks the state of the auth-related flows.
 *
 * Every save below is launched on deps.scope and not awaited, so callers return before the write
 * has finished.
 *
 * Auth + workspace session cluster.
 */
class AuthSessionViewModel(
    internal val deps: NexoraViewModelDeps

) {
    // Navigation state kept across screens
    var bdDistributorZoneSection: String? = null
    /**
     * Zero selects the first tab.
     */
    var bdOrderDeskTab: Int = 0
    var bdSettingsSection: String? = null
    var bdTodoReturnView: String? = null
    /**
     * Null means no shell has been chosen yet.
     */
    var founderActiveShell: NexoraShell? = null

    // ── Auth ─────────────────────────────────────

    // -------------------------------------------------------------------------
    // Auth state
    // -------------------------------------------------------------------------
    internal val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState: StateFlow<AuthState> = _authState
    /** Whether the warm boot preload is ready. */
    private val _bootWarmReady = MutableStateFlow(false)
    val bootWarmReady: StateFlow<Boolean> = _bootWarmReady
    /**
     * An AtomicBoolean lets a compare-and-set admit one caller even across threads; it is only
     * ever read or set as a flag, never reset here.
     */
    private val warmBootStarted = AtomicBoolean(false)
    /** Remembered usernames, synced from the token manager. */
    internal val _rememberedUsernames = MutableStateFlow<List<String>>(emptyList())
    val rememberedUsernames: StateFlow<List<String>> = _rememberedUsernames
    /** The most recently used username. */
    internal val _lastUsername = MutableStateFlow("")
    val lastUsername: StateFlow<String> = _lastUsername
    /** Stores user session details */
    internal val _userSession = MutableStateFlow<UserSession?>(null)
    val userSession: StateFlow<UserSession?> = _userSession
    /** Active colour theme. */
    val currentTheme: StateFlow<String> = deps.tokenManager.theme.map { it ?: "sapphire_glass" }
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
    internal val _bootVolumePercent = MutableStateFlow(
        35
    )
    val bootVolumePercent: StateFlow<Int> = _bootVolumePercent
    /**
     * Interface and help languages are held separately, and both start as "en".
     */
    internal val _interfaceLanguage = MutableStateFlow("en")
    val interfaceLanguage: StateFlow<String> = _interfaceLanguage
    internal val _helpLanguage = MutableStateFlow("en")
    val helpLanguage: StateFlow<String> = _helpLanguage
    internal val _workspaceUsers = MutableStateFlow<List<WorkspaceUserData>>(emptyList())
    val workspaceUsers: StateFlow<List<WorkspaceUserData>> = _workspaceUsers
    internal val _workspaceUserStats = MutableStateFlow<WorkspaceUserStats?>(null)
    val workspaceUserStats: StateFlow<WorkspaceUserStats?> = _workspaceUserStats
    internal val _workspaceUsersTotal = MutableStateFlow(0)
    val workspaceUsersTotal: StateFlow<Int> = _workspaceUsersTotal
    /**
     * Paging starts at page 1, and total pages stay 0 until a count is set.
     */
    internal val _workspaceUsersPage = MutableStateFlow(1)
    internal val _workspaceUsersTotalPages = MutableStateFlow(0)
    internal val _workspaceUsersSearch = MutableStateFlow("")
    val workspaceUsersSearch: StateFlow<String> = _workspaceUsersSearch
    internal val _workspaceUsersRoleFilter = MutableStateFlow<String?>(null)
    val workspaceUsersRoleFilter: StateFlow<String?> = _workspaceUsersRoleFilter
    internal val _isWorkspaceUsersLoading = MutableStateFlow(false)
    val isWorkspaceUsersLoading: StateFlow<Boolean> = _isWorkspaceUsersLoading
    internal val _isWorkspaceUsersLoadingMore = MutableStateFlow(false)
    val isWorkspaceUsersLoadingMore: StateFlow<Boolean> = _isWorkspaceUsersLoadingMore
    /**
     * Kept so the running search job can be referred to and cancelled later; null means none has
     * been started.
     */
    private var workspaceUsersSearchJob: Job? = null

    // -------------------------------------------------------------------------
    // Forgot password state
    // -------------------------------------------------------------------------
    private val _forgotPasswordState = MutableStateFlow<ForgotPasswordState>(ForgotPasswordState.Idle)
    val forgotPasswordState: StateFlow<ForgotPasswordState> = _forgotPasswordState

    private val _recoveryPinHasBeenSet = MutableStateFlow(false)
    val recoveryPinHasBeenSet: StateFlow<Boolean> = _recoveryPinHasBeenSet

    private val _hasSecretQuestion = MutableStateFlow(false)
    val hasSecretQuestion: StateFlow<Boolean> = _hasSecretQuestion

    // Fetched secret questions
    private val _secretQuestions = MutableStateFlow<List<String>>(emptyList())
    val secretQuestions: StateFlow<List<String>> = _secretQuestions

    // -------------------------------------------------------------------------
    // Delete account state
    // -------------------------------------------------------------------------
    private val _deleteAccountState = MutableStateFlow<DeleteAccountState>(DeleteAccountState.Idle)
    val deleteAccountState: StateFlow<DeleteAccountState> = _deleteAccountState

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
            deps.tokenManager.interfaceLanguage.collect { code -> _interfaceLanguage.value = code ?: "en" }
        }
        deps.launchAfterReady {
            deps.tokenManager.helpLanguage.collect { code -> _helpLanguage.value = code ?: "en" }
        }
        deps.launchAfterReady {
            deps.tokenManager.rememberedUsernames.collect(RememberedUsernamesCollector(this@AuthSessionViewModel))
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

    // ── Auth & Session State ─────────────────────────────────────────────────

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

    /**
     * Per-shell settings are keyed by shell.name, so renaming a NexoraShell constant changes which
     * stored value is read.
     */
    fun shellThemeFlow(shell: NexoraShell): Flow<String?> = deps.tokenManager.shellTheme(shell.name)

    fun updateShellTheme(shell: NexoraShell, theme: String) {
        deps.scope.launch { deps.tokenManager.saveShellTheme(shell.name, theme) }
    }

    fun shellCompanyNameFlow(shell: NexoraShell): Flow<String?> = deps.tokenManager.shellCompanyName(shell.name)

    fun shellCompanyGstFlow(shell: NexoraShell): Flow<String?> = deps.tokenManager.shellCompanyGst(shell.name)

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

    fun setBootVolumePercent(percent: Int) {
        // Out-of-range input is clamped, so 150 becomes 100 and -5 becomes 0.
        val p = percent.coerceIn(0, 100)
        _bootVolumePercent.value = p
        deps.scope.launch { deps.tokenManager.saveBootVolumePercent(p) }
    }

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
                    session.isHopUser -> deps.coordinator?.onWarmBootPreload(session, token)
                    session.isBdUser -> deps.coordinator?.onWarmBootPreload(session, token)
                }
                val path = deps.tokenManager.getLastActiveShell().first()
                // Hop users are excluded because they were already preloaded above.
                if (session.isWorkspaceOwner && path == "BUSINESS" && !session.isHopUser) {
                    deps.coordinator?.onWarmBootPreload(session, token)
                }
            } catch (e: Exception) {
                Log.e("AuthSession", "warmBootPreload", e)
                _bootWarmReady.value = true
            }
        }
    }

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
                    phone       = user?.phone,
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
                    signUpResponse(
                        companyName, fullName, phone, username, password, email, category,
                        secretQuestion, secretAnswer, inviteCode, emailCode,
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
                    if (user.isHopUser || user.isBdUser) deps.coordinator?.onLoginSuccess(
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

    // Password-reset, secret-question and recovery-PIN operations, which run their
    // repository calls in the deps scope and push results into state flows.
    // ─── Auth State ──────────────────────────────────────────────────────

    fun resetPasswordWithEmailCode(username: String, code: String, newPassword: String) {
        deps.scope.launch {
            _forgotPasswordState.value = ForgotPasswordState.Loading
            try {
                val response = deps.repository.resetPasswordWithCode(username, code, newPassword)
                // A 2xx reply alone is not success: the body's success flag must also be true,
                // otherwise the reply is reported as an error.
                if (response.isSuccessful && response.body()?.success == true) {
                    _forgotPasswordState.value = ForgotPasswordState.Success(
                        response.body()?.message ?: "Password reset successful"
                    )
                } else {
                    val body = response.body()
                    // Message precedence is the structured error message, then the body's plain
                    // message, then a generic text built from the HTTP response.
                    val message = body?.error?.message
                        ?: body?.message
                        ?: plainHttpError("Could not reset password", response)
                    _forgotPasswordState.value = ForgotPasswordState.Error(message)
                }
            } catch (e: Exception) {
                // Thrown exceptions, network failures included, also end in Error, so the state
                // never stays at Loading.
                _forgotPasswordState.value = ForgotPasswordState.Error(
                    e.message ?: "Network error. Check connection and retry."
                )
            }
        }
    }

    // ─── Recovery PIN + Secret Questions ──────────────────────────────────

    /** Get the secret question hint for a username (public) */
    fun loadSecretQuestionHint(username: String, onResult: (String?) -> Unit) {
        deps.scope.launch {
            try {
                val response = deps.repository.secretQuestionHint(username.trim())
                // Null means no hint, whether from a non-2xx reply, a missing body or missing
                // data. An exception also yields null, so callers cannot tell these cases apart.
                onResult(response.body()?.data?.secretQuestion)
            } catch (_: Exception) {
                onResult(null)
            }
        }
    }

    fun refreshRecoveryPinStatus() {
        deps.scope.launch {
            try {
                // With no stored access token this returns silently and both flags keep their
                // current values.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.getRecoveryPinStatus(token)
                if (response.isSuccessful) {
                    // A 2xx reply with no data resets both flags to false. A failed reply leaves
                    // them untouched.
                    _recoveryPinHasBeenSet.value = response.body()?.data?.hasRecoveryPin ?: false
                    _hasSecretQuestion.value = response.body()?.data?.hasSecretQuestion ?: false
                }
            } catch (_: Exception) {}
        }
    }

    fun loadSecretQuestions() {
        deps.scope.launch {
            try {
                val response = deps.repository.listSecretQuestions()
                if (response.isSuccessful) {
                    // A failed request keeps the previously loaded list. A 2xx reply without data
                    // clears it.
                    _secretQuestions.value = response.body()?.data?.questions ?: emptyList()
                }
            } catch (_: Exception) {}
        }
    }

    fun setSecretQuestion(question: String, answer: String) {
        deps.scope.launch {
            try {
                // Without an access token nothing is sent and no snackbar is shown.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.setMySecretQuestion(token, question, answer)
                if (response.isSuccessful && response.body()?.success == true) {
                    _hasSecretQuestion.value = true
                    deps.showSnackbar("Secret question saved")
                } else {
                    deps.showSnackbar(
                        response.body()?.error?.message
                            ?: plainHttpError("Could not save secret question", response)
                    )
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Network error. Check connection and retry.")
            }
        }
    }

    /** Recovery PINs are retired; this only tells the user to set a secret question. */
    fun setRecoveryPin(pin: String) {
        deps.scope.launch { deps.showSnackbar("Recovery PIN is retired — set a secret question instead.") }
    }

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
            userId = 0,
            username = "dev",
            role = "hop_admin",
            workspaceId = "house_of_prizm"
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

    fun removeRememberedUsername(username: String) {
        deps.scope.launch { deps.tokenManager.forgetUsername(username) }
    }

    // ── Token access for the coordinator ──

    fun storeAuthTokens(accessToken: String, refreshToken: String) =
        deps.tokenManager.applyRefreshedAccessToken(accessToken, refreshToken)

    fun getValidAccessToken(): String? = deps.tokenManager.peekAccessToken()

    /** Back to signed out in memory; the stored tokens go too when [clearStoredTokens] is set. */
    fun clearAuthState(clearStoredTokens: Boolean) {
        _authState.value = AuthState.Idle
        _userSession.value = null
        if (clearStoredTokens) deps.scope.launch { deps.tokenManager.clearTokens() }
    }

    /** True when a stored access token can be loaded for a background download. */
    fun restoreBackupAuthForAutoDownload(context: Context): Boolean =
        deps.tokenManager.peekAccessToken() != null

    /** The tokens live in TokenManager alone, so there is no separate download copy to drop. */
    fun clearAutoDownloadBackupAuth(context: Context) {}
}
