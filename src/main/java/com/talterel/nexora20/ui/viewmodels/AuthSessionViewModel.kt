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

/**
 * Holds the state for sign-in, session, boot and theme settings, the
 * workspace user list and its paging and search, and the forgot-password
 * and account deletion flows.
 */
class AuthSessionViewModel(
    private val deps: NexoraViewModelDeps

) {

    // Navigation state kept across screens
    private var bdDistributorZoneSection: String = ""
    /**
     * Zero selects the first tab.
     */
    private var bdOrderDeskTab: Int = 0
    private var bdSettingsSection: String = ""
    private var bdTodoReturnView: String = ""
    /**
     * Null means no shell has been chosen yet.
     */
    private var founderActiveShell: NexoraShell? = null

    // ── Auth ─────────────────────────────────────

    internal val _authState = MutableStateFlow<AuthState>(AuthState.Loading)
    val authState: StateFlow<AuthState> = _authState
    private val _bootWarmReady = MutableStateFlow(false)
    val bootWarmReady: StateFlow<Boolean> = _bootWarmReady
    /**
     * An AtomicBoolean lets a compare-and-set admit one caller even across threads; it is only
     * ever read or set as a flag, never reset here.
     */
    private val warmBootStarted = AtomicBoolean(false)
    internal val _rememberedUsernames = MutableStateFlow<List<String>>(emptyList())
    val rememberedUsernames: StateFlow<List<String>> = _rememberedUsernames
    internal val _lastUsername = MutableStateFlow("")
    val lastUsername: StateFlow<String> = _lastUsername
    internal val _userSession = MutableStateFlow<UserSession>(UserSession.NotLoggedIn)
    val userSession: StateFlow<UserSession> = _userSession
    val currentTheme: StateFlow<String> = MutableStateFlow("")
    val bdDrawerOrder: StateFlow<List<String>> = MutableStateFlow(emptyList())
    val reminderSetupDone: StateFlow<Boolean> = MutableStateFlow(false)
    val quickHandleYFraction: StateFlow<Float> = MutableStateFlow(0f)
    private var bdCurrentView: String = ""
    private var hopCurrentView: String = ""
    /**
     * Starts at full volume, 100 percent.
     */
    internal val _bootVolumePercent = MutableStateFlow(100)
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
    internal val _workspaceUserStats = MutableStateFlow(WorkspaceUserStats())
    val workspaceUserStats: StateFlow<WorkspaceUserStats> = _workspaceUserStats
    internal val _workspaceUsersTotal = MutableStateFlow(0)
    val workspaceUsersTotal: StateFlow<Int> = _workspaceUsersTotal
    /**
     * Page and page count have no public read-only view, unlike the other user-list flows. Both
     * start at zero.
     */
    internal val _workspaceUsersPage = MutableStateFlow(0)
    internal val _workspaceUsersTotalPages = MutableStateFlow(0)
    internal val _workspaceUsersSearch = MutableStateFlow("")
    val workspaceUsersSearch: StateFlow<String> = _workspaceUsersSearch
    internal val _workspaceUsersRoleFilter = MutableStateFlow("")
    val workspaceUsersRoleFilter: StateFlow<String> = _workspaceUsersRoleFilter
    internal val _isWorkspaceUsersLoading = MutableStateFlow(false)
    val isWorkspaceUsersLoading: StateFlow<Boolean> = _isWorkspaceUsersLoading
    internal val _isWorkspaceUsersLoadingMore = MutableStateFlow(false)
    val isWorkspaceUsersLoadingMore: StateFlow<Boolean> = _isWorkspaceUsersLoadingMore
    /**
     * Kept so the running search job can be referred to and cancelled later; null means none has
     * been started.
     */
    private var workspaceUsersSearchJob: Job? = null

    private val _forgotPasswordState = MutableStateFlow<ForgotPasswordState>(ForgotPasswordState.Idle)
    val forgotPasswordState: StateFlow<ForgotPasswordState> = _forgotPasswordState

    private val _recoveryPinHasBeenSet = MutableStateFlow(false)
    val recoveryPinHasBeenSet: StateFlow<Boolean> = _recoveryPinHasBeenSet

    private val _hasSecretQuestion = MutableStateFlow(false)
    val hasSecretQuestion: StateFlow<Boolean> = _hasSecretQuestion

    private val _secretQuestions = MutableStateFlow<List<String>>(emptyList())
    val secretQuestions: StateFlow<List<String>> = _secretQuestions

    private val _deleteAccountState = MutableStateFlow<DeleteAccountState>(DeleteAccountState.Idle)
    val deleteAccountState: StateFlow<DeleteAccountState> = _deleteAccountState

}
