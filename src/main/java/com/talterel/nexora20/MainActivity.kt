package com.talterel.nexora20

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.DialogNavigator
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.talterel.nexora20.data.api.ChangePasscodeHost
import com.talterel.nexora20.data.api.CompanyBrand
import com.talterel.nexora20.data.api.HopFirm
import com.talterel.nexora20.data.api.HopOfflineCache
import com.talterel.nexora20.data.api.MyDesignation
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.model.HelpLanguages
import com.talterel.nexora20.data.repository.AuthRepository
import com.talterel.nexora20.reminders.AiBalanceNotifyWorker
import com.talterel.nexora20.reminders.AppUpdateNotifyWorker
import com.talterel.nexora20.reminders.FeedbackNotifyWorker
import com.talterel.nexora20.reminders.NexoraPush
import com.talterel.nexora20.reminders.PlanReminderWorker
import com.talterel.nexora20.reminders.SoMailNotifyWorker
import com.talterel.nexora20.reminders.TodoDueReminderWorker
import com.talterel.nexora20.reminders.TodoLocalCatchupWorker
import com.talterel.nexora20.reminders.TodoReminderScheduler
import com.talterel.nexora20.ui.hop.BankStmtShareHost
import com.talterel.nexora20.ui.hop.HopFeedback
import com.talterel.nexora20.ui.hop.HopMode
import com.talterel.nexora20.ui.hop.HopOffline
import com.talterel.nexora20.ui.hop.WaExpensesHost
import com.talterel.nexora20.ui.hop.WaProgressPill
import com.talterel.nexora20.ui.i18n.LocalAppLanguage
import com.talterel.nexora20.ui.lock.AppLockGate
import com.talterel.nexora20.ui.lock.RecoverySetupGate
import com.talterel.nexora20.ui.plan.PlanGate
import com.talterel.nexora20.ui.plan.PlanUi
import com.talterel.nexora20.ui.screens.BootSplashScreen
import com.talterel.nexora20.ui.screens.DashboardScreen
import com.talterel.nexora20.ui.screens.LoginScreen
import com.talterel.nexora20.ui.screens.SignUpScreen
import com.talterel.nexora20.ui.theme.Nexora20Theme
import com.talterel.nexora20.ui.update.ActiveUi
import com.talterel.nexora20.ui.update.AppUpdateGate
import com.talterel.nexora20.ui.util.NoJumpScroll
import com.talterel.nexora20.ui.util.VoiceStopSignal
import com.talterel.nexora20.ui.util.dismissKeyboardOnTapOutside
import com.talterel.nexora20.ui.util.KeepFocusedFieldAboveIme
import com.talterel.nexora20.ui.util.nexoraImeRoot
import com.talterel.nexora20.ui.util.rememberDismissKeyboard
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import com.talterel.nexora20.widgets.NexoraHomeWidgetWorker
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Remembers a new NavHostController with composable and dialog navigators registered. */
@Composable
fun rememberFreshNavController(): NavHostController {
    val context = LocalContext.current
    // remember keeps one controller across recompositions of this call site.
    return remember {
        NavHostController(context).also { navController ->
            navController.navigatorProvider.addNavigator(ComposeNavigator())
            // Dialog destinations can only be navigated to once this navigator is registered.
            navController.navigatorProvider.addNavigator(DialogNavigator())
        }
    }
}

class MainActivity : ComponentActivity() {

    /**
     * The firm, brand, designation and Active-Users caches are loaded before super.onCreate and
     * setContent, so the first composition already reads cached values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Load the cached firm, brand and designation labels before setContent composes.
        HopFirm.load(this)
        CompanyBrand.load(this)
        MyDesignation.load(this)
        // Load the Active-Users remote-config cache early.
        ActiveUi.load(this)
        // Cache warm-up runs on the IO dispatcher so it never blocks onCreate. Every failure is
        // swallowed: each item's peekCached has its own runCatching, so one bad item doesn't stop
        // the rest.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching {
                val items = com.talterel.nexora20.data.api.HopNet.peekManager(applicationContext)
                items.forEach { item ->
                    runCatching {
                        com.talterel.nexora20.data.api.HopNet.peekCached(applicationContext, item.name)
                    }
                }
            }
        }
        HopOfflineCache.init(this)
        // Schedule a retry when the offline backlog isn't empty.
        runCatching {
            if (!HopOffline.items(this).isEmpty) {
                HopOffline.schedule(this)
            }
        }
        super.onCreate(savedInstanceState)
        // Todo tap → flag the Todo tile to auto-open.
        if (intent?.getBooleanExtra(EXTRA_OPEN_TODO_TAB, false) == true) {
            markOpenTodoTab()
        }
        // PJP tap → flag the PJP panel to auto-open.
        if (intent?.getBooleanExtra(EXTRA_OPEN_PJP, false) == true) {
            markOpenPjp()
        }
        // GDrive OAuth bounce-back (nexora://storage/connected).
        if (isGoogleDriveReturn(intent)) {
            markOpenGdrive()
        }
        isMailSyncReturn(intent).let { mailReturn ->
            if (mailReturn) markOpenMailSync()
        }
        val tokenManager = NexoraAppGraph.tokenManager(this)

        // Create the notification channel before any worker runs.
        TodoReminderScheduler.ensureChannel(applicationContext)
        // Background due-todo reminder check worker.
        TodoDueReminderWorker.enqueue(applicationContext)
        // Local reminder catch-up worker.
        TodoLocalCatchupWorker.enqueue(applicationContext)
        // Launcher-widget data refresh.
        NexoraHomeWidgetWorker.enqueue(applicationContext)
        // Synced-mail alert worker.
        SoMailNotifyWorker.enqueue(applicationContext)
        // App update check worker.
        AppUpdateNotifyWorker.enqueue(applicationContext)
        // AI provider-balance alert worker.
        AiBalanceNotifyWorker.enqueue(applicationContext)
        // My Feedback alert worker.
        FeedbackNotifyWorker.enqueue(applicationContext)
        // Push registration.
        NexoraPush.register(applicationContext)
        openFeedbackFrom(intent)
        // Plan reminder worker.
        PlanReminderWorker.enqueue(applicationContext)
        // Plan alarm arrived as a notification-tap intent - open the calendar.
        if (intent?.getBooleanExtra("nexora_open_plan", false) == true) {
            PlanUi.openPanel()
        }
        val authApiService = RetrofitClient.apiService
        val authRepository = AuthRepository(authApiService)
        val partyMasterCache = NexoraAppGraph.partyMasterCache(this)
        val gdFileCache = NexoraAppGraph.gdriveFileCache(this)
        // The factory ignores modelClass and always builds AuthViewModel. Asking it for any other
        // ViewModel type fails with a ClassCastException where the result is used.
        val viewModelFactory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return AuthViewModel(
                    authRepository, tokenManager, partyMasterCache, gdFileCache,
                    NexoraAppGraph.offlineSnapshotCache(this@MainActivity), applicationContext
                ) as T
            }
        }

        enableEdgeToEdge()

        // With ADJUST_NOTHING the window neither resizes nor pans for the keyboard. Keeping fields
        // visible is left to nexoraImeRoot and KeepFocusedFieldAboveIme. STATE_HIDDEN keeps the
        // keyboard closed at launch.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )

        setContent {
            // Theme and the interface language both come from AuthViewModel's state flows.
            val authViewModel: AuthViewModel = viewModel(factory = viewModelFactory)
            val currentTheme by authViewModel.currentTheme.collectAsState()
            val interfaceLanguage by authViewModel.interfaceLanguage.collectAsState()

            Nexora20Theme(currentTheme) {
                NoJumpScroll {
                    // Debug-only: an `nx_preview` extra forces a preview surface.
                    if (BuildConfig.DEBUG) {
                        // The extra only sets the preview while it is still null. Once a callback
                        // clears it to "", recomposition does not bring the preview back.
                        // onNewIntent overwrites it unconditionally.
                        intent?.getStringExtra("nx_preview")?.let {
                            if (nxPreview.value == null) nxPreview.value = it
                        }
                    }

                    // Forced preview of the login / signup surfaces.
                    if (nxPreview.value == "login") {
                        BackHandler(enabled = false) { nxPreview.value = "" }
                        LoginScreen(viewModel = authViewModel, onLoginSuccess = { nxPreview.value = "" })
                        // While a preview is forced, the NavHost, gates and signed-in hosts are
                        // not composed at all.
                        return@NoJumpScroll
                    }
                    if (nxPreview.value == "signup") {
                        SignUpScreen(viewModel = authViewModel, onSignUpSuccess = {}, onNavigateBack = { nxPreview.value = "" })
                        return@NoJumpScroll
                    }

                    // Decide the start route once, from the session or the cached token.
                    val startDestination = remember {
                        if (authViewModel.userSession.value == null && tokenManager.peekAccessToken().isNullOrBlank()) "boot"
                        else "dashboard"
                    }
                    val navController = rememberFreshNavController()
                    // Single dismiss closure shared by the tap-outside handler and every navigate handler.
                    val dismissKeyboard = rememberDismissKeyboard()

                    CompositionLocalProvider(
                        LocalAppLanguage provides HelpLanguages.normalize(interfaceLanguage)
                    ) {
                    Box(
                        modifier = Modifier.fillMaxSize()
                            .nexoraImeRoot()
                            .dismissKeyboardOnTapOutside(dismissKeyboard),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Keeps a focused input above the IME.
                        KeepFocusedFieldAboveIme()
                        // The gates take the token as a lambda, so each read sees the current
                        // token rather than the one present at first composition.
                        AppUpdateGate { tokenManager.peekAccessToken() }
                        RecoverySetupGate { tokenManager.peekAccessToken() }
                        ChangePasscodeHost()

                        // Box draws children in order, so PlanGate, AppLockGate and the signed-in
                        // hosts below are drawn over the NavHost.
                        NavHost(
                            navController = navController,
                            startDestination = startDestination,
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            composable("boot") {
                                BootSplashScreen(authViewModel) { loggedIn ->
                                    dismissKeyboard()
                                    navController.navigate(if (loggedIn) "dashboard" else "login") {
                                        // Removing "boot" from the back stack means Back from
                                        // login or dashboard never returns to the splash.
                                        popUpTo("boot") { inclusive = true }
                                    }
                                }
                            }
                            composable("login") {
                                LoginScreen(
                                    viewModel = authViewModel,
                                    onLoginSuccess = {
                                        dismissKeyboard()
                                        navController.navigate("dashboard") {
                                            popUpTo("login") { inclusive = true }
                                        }
                                    },
                                    onNavigateToSignUp = {
                                        dismissKeyboard()
                                        navController.navigate("signup")
                                    }
                                )
                            }
                            composable("signup") {
                                SignUpScreen(
                                    viewModel = authViewModel,
                                    onSignUpSuccess = {
                                        dismissKeyboard()
                                        navController.navigate("dashboard") {
                                            // Signup is only reached from login, so popping up to
                                            // "login" inclusive clears both login and signup from
                                            // the back stack.
                                            popUpTo("login") { inclusive = true }
                                        }
                                    },
                                    onNavigateBack = { navController.popBackStack() }
                                )
                            }
                            composable("dashboard") {
                                DashboardScreen(authViewModel) {
                                    dismissKeyboard()
                                    navController.navigate("login") {
                                        popUpTo("dashboard") { inclusive = true }
                                    }
                                }
                            }
                        }
                        // Plan gate (full-screen).
                        PlanGate(getToken = { tokenManager.peekAccessToken() }, onLogout = {
                            dismissKeyboard()
                            authViewModel.logout()
                            navController.navigate("login") { popUpTo(0) { inclusive = true } }
                        })
                        // App Lock — active only for a signed-in user who isn't the workspace owner.
                        val lockSession by authViewModel.userSession.collectAsState()
                        // After sign-in: the user's company brand and designation are cached.
                        LaunchedEffect(lockSession?.userId, lockSession != null) {
                            if (lockSession != null) {
                                syncCompanyBrand(applicationContext)
                                syncDesignation(applicationContext)
                            }
                        }
                        // With no session, `?.` gives null and the comparison is false. A
                        // workspace owner also gives false. Only a signed-in non-owner gets true.
                        AppLockGate(
                            onForceLogout = { authViewModel.logout(); navController.navigate("login") { popUpTo(0){inclusive=true} } },
                            lockSession?.isWorkspaceOwner == false,
                        )

                        // WA expenses host — mounted only once signed in.
                        if (lockSession != null) WaExpensesHost()
                        // Bank-statement share sheet — mounted only once signed in.
                        if (lockSession != null) BankStmtShareHost()
                        // WA-export progress pill — mounted only once signed in.
                        if (lockSession != null) WaProgressPill()
                    }
                    }
                }
            }
        }
    }

    /**
     * Volume keys are still passed to super, so the volume changes as usual. The trigger fires on
     * every key-down, including auto-repeats, and never on key-up.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            ) {
                // Volume keys stop any in-flight voice recording.
                VoiceStopSignal.trigger()
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The getter returns NxDebugPreview.state on every access, so the preview value lives outside
     * this activity's fields. null means unset, and "" means dismissed.
     */
    private val nxPreview: MutableState<String?>
        get() = NxDebugPreview.state

    /** Honour an `open_feedback` extra: `view:<id>` hands the id to
     *  [HopMode.navigate]; anything else opens the feedback screen,
     *  flagging grievances first for "grievances". */
    private fun openFeedbackFrom(i: Intent?) {
        // No `open_feedback` extra (or a null intent) makes this a no-op. For example, "view:42"
        // sets navigate to "42".
        val target = i?.getStringExtra("open_feedback") ?: return
        if (target.startsWith("view:")) {
            HopMode.navigate.value = target.removePrefix("view:")
            return
        }
        // The grievances flag is set before navigating, so the feedback screen already sees it
        // when it opens.
        if (target == "grievances") HopFeedback.openGrievances.value = true
        HopMode.navigate.value = "feedback"
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of `intent`, including those inside setContent, see this
        // intent instead of the launch one.
        setIntent(intent)
        // This repeats the launch-intent handling from onCreate for an already-running instance.
        // Keep both paths in step when adding an extra.
        openFeedbackFrom(intent)
        // Debug-only: switch the forced preview surface on a warm instance.
        if (BuildConfig.DEBUG) {
            intent.getStringExtra("nx_preview")?.let { nxPreview.value = it }
        }
        // Flag the Todo tile to auto-open.
        if (intent.getBooleanExtra(EXTRA_OPEN_TODO_TAB, false)) {
            markOpenTodoTab()
        }
        // Flag the PJP panel to auto-open.
        if (intent.getBooleanExtra(EXTRA_OPEN_PJP, false)) {
            markOpenPjp()
        }
        // GDrive OAuth bounce-back while MainActivity is already running.
        if (isGoogleDriveReturn(intent)) {
            markOpenGdrive()
        }
        if (isMailSyncReturn(intent)) {
            markOpenMailSync()
        }
        if (intent.getBooleanExtra("nexora_open_plan", false)) {
            PlanUi.openPanel()
        }
    }

    companion object {
        /**
         * Intent extra that requests the Todo tile to auto-open. Reset via
         * [consumeOpenTodoTab] so it fires once per request.
         */
        const val EXTRA_OPEN_TODO_TAB = "open_todo_tab"
        /**
         * getAndSet makes each consume an atomic read-and-clear, so only one caller sees true per
         * mark. Marking twice before a consume still yields a single true.
         */
        private val pendingOpenTodoTab = AtomicBoolean(false)

        /** Returns true once and clears the flag. */
        fun consumeOpenTodoTab(): Boolean = pendingOpenTodoTab.getAndSet(false)
        fun markOpenTodoTab() { pendingOpenTodoTab.set(true) }

        /**
         * Intent extra that requests the PJP panel to auto-open; mirrors the
         * To-Do tab flag.
         */
        const val EXTRA_OPEN_PJP = "open_pjp"
        private val pendingOpenPjp = AtomicBoolean(false)

        /** Returns true once and clears the flag. */
        fun consumeOpenPjp(): Boolean = pendingOpenPjp.getAndSet(false)
        fun markOpenPjp() { pendingOpenPjp.set(true) }

        /**
         * GDrive OAuth bounce-back signal, set when the app is opened via a
         * `nexora://storage` return link. Reset via [consumeOpenGdrive].
         */
        private val pendingOpenGdrive = AtomicBoolean(false)
        fun consumeOpenGdrive(): Boolean = pendingOpenGdrive.getAndSet(false)
        fun markOpenGdrive() { pendingOpenGdrive.set(true) }
        /** True for a nexora://storage deep link whose path is empty or
         *  starts with `/connected`. */
        fun isGoogleDriveReturn(intent: Intent?): Boolean {
            val data = intent?.data ?: return false
            if (!(data.scheme == "nexora" && data.host == "storage")) return false
            return data.path.isNullOrBlank() || (data.path ?: "").startsWith("/connected")
        }

        /**
         * Mail-sync OAuth bounce-back signal, set when the app is opened via a
         * `nexora://mail-sync` return link; mirrors the GDrive return above.
         */
        private val pendingOpenMailSync = AtomicBoolean(false)
        fun consumeOpenMailSync(): Boolean = pendingOpenMailSync.getAndSet(false)
        fun markOpenMailSync() { pendingOpenMailSync.set(true) }
        /** True for a nexora://mail-sync deep link whose path is empty or
         *  starts with `/connected` (mirrors [isGoogleDriveReturn]). */
        fun isMailSyncReturn(intent: Intent?): Boolean {
            val data = intent?.data ?: return false
            if (!(data.scheme == "nexora" && data.host == "mail-sync")) return false
            return data.path.isNullOrBlank() || (data.path ?: "").startsWith("/connected")
        }
    }
}
