package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.talterel.nexora20.MainActivity
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.R
import com.talterel.nexora20.reminders.TodoReminderScheduler
import com.talterel.nexora20.data.model.HelpLanguages
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.data.model.NexoraShell
import com.talterel.nexora20.data.model.UserSession
import com.talterel.nexora20.data.model.defaultSubscriberShell
import com.talterel.nexora20.data.model.usesFounderShellHub
import com.talterel.nexora20.ui.hop.ChangePasscodeScreen
import com.talterel.nexora20.ui.hop.DistCompaniesPane
import com.talterel.nexora20.ui.hop.DistSoPane
import com.talterel.nexora20.ui.hop.DistBulkImportPane
import com.talterel.nexora20.ui.hop.DistLedgerPane
import com.talterel.nexora20.ui.hop.DistArticlesPane
import com.talterel.nexora20.ui.hop.DistBrandDeskPane
import com.talterel.nexora20.ui.hop.DistRetailerDuesPane
import com.talterel.nexora20.ui.hop.DistTermsBookPane
import com.talterel.nexora20.ui.hop.DistWarehousePane
import com.talterel.nexora20.ui.hop.DistCategoryGstScreen
import com.talterel.nexora20.ui.hop.DistGoodsReceivedScreen
import com.talterel.nexora20.ui.hop.DistPriceCalcScreen
import com.talterel.nexora20.ui.hop.DistPriceChangesScreen
import com.talterel.nexora20.ui.guard.GuardBarIcon
import com.talterel.nexora20.ui.hop.HopApprovalsScreen
import com.talterel.nexora20.ui.hop.HopClaimsPane
import com.talterel.nexora20.ui.hop.HopEnquiriesPane
import com.talterel.nexora20.ui.hop.HopReceiptsPane
import com.talterel.nexora20.ui.hop.HopWaInboxPane
import com.talterel.nexora20.ui.hop.HopWorkCalendarPane
import com.talterel.nexora20.ui.hop.HopBusinessRulesPane
import com.talterel.nexora20.ui.hop.HopCustomerDashPane
import com.talterel.nexora20.ui.hop.HopGrievanceDesk
import com.talterel.nexora20.ui.hop.HopGroupTargetsPane
import com.talterel.nexora20.ui.hop.HopOverdueBillsPane
import com.talterel.nexora20.ui.hop.HopRecordPane
import com.talterel.nexora20.ui.hop.HopThemePane
import com.talterel.nexora20.ui.hop.recordKindOf
import com.talterel.nexora20.ui.hop.HopFeedback
import com.talterel.nexora20.ui.hop.HopFeedbackPane
import com.talterel.nexora20.ui.hop.HopOfflineCard
import com.talterel.nexora20.ui.hop.HopBackupsPane
import com.talterel.nexora20.ui.hop.HopFirmSwitcher
import com.talterel.nexora20.ui.hop.HopForecastScreen
import com.talterel.nexora20.ui.hop.HopHelpSheet
import com.talterel.nexora20.ui.hop.HopMode
import com.talterel.nexora20.ui.hop.HopMyCardsHome
import com.talterel.nexora20.ui.hop.HopMyDayCard
import com.talterel.nexora20.ui.hop.HopMyDayBriefing
import com.talterel.nexora20.ui.hop.HopMyProfilePane
import com.talterel.nexora20.ui.hop.HopMyWorkPane
import com.talterel.nexora20.ui.hop.HopPerms
import com.talterel.nexora20.ui.hop.HopRemindersScreen
import com.talterel.nexora20.ui.hop.HopReportsScreen
import com.talterel.nexora20.ui.hop.HopStaffPane
import com.talterel.nexora20.ui.hop.HopTargetsScreen
import com.talterel.nexora20.ui.hop.HopWaExpensesScreen
import com.talterel.nexora20.ui.i18n.BdUiKey
import com.talterel.nexora20.ui.i18n.BdUiStrings
import com.talterel.nexora20.ui.lock.AppLockScreen
import com.talterel.nexora20.ui.plan.PlanTeamDesk
import com.talterel.nexora20.ui.plan.PlanUi
import com.talterel.nexora20.ui.team.DutyCard
import com.talterel.nexora20.ui.team.TeamDutySheet
import com.talterel.nexora20.ui.update.ActiveUi
import com.talterel.nexora20.ui.util.GlassAlertDialog
import com.talterel.nexora20.ui.util.GlassConfirmTone
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** One shell card in the shell chooser. [previewOnly] marks a shell shown only as a preview. */
private data class ShellChooserOption(
    val shell: NexoraShell,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val previewOnly: Boolean = false,
)

/** The shells a workspace owner can open; the retailer app is only previewed. */
private val SHELL_OPTIONS = listOf(
    ShellChooserOption(NexoraShell.EXECUTIVE, "Executive", "My Day, market visits, order desk", Icons.Default.DirectionsWalk),
    ShellChooserOption(NexoraShell.BUSINESS, "Business", "Bills, stock, books and staff", Icons.Default.Storefront),
    ShellChooserOption(NexoraShell.DISTRIBUTOR, "Distributor", "Company orders, SO & CI, ledgers", Icons.Default.LocalShipping),
    ShellChooserOption(NexoraShell.ADMIN, "Admin", "Team, access, plan and billing", Icons.Default.AdminPanelSettings),
    ShellChooserOption(NexoraShell.RETAILER, "Retailer", "The retailer's app", Icons.Default.Store, previewOnly = true),
)

/**
 * The signed-in app. Picks the shell from the session — a workspace owner chooses one (the last
 * one opened is reopened), everyone else gets the shell of their role — and shows it: the
 * Executive (BD) shell, the Business / Distributor shell or the Admin shell. [onLogout] is called
 * once the session has ended, after a sign-out here or anywhere else.
 */
@Composable
fun DashboardScreen(authViewModel: AuthViewModel, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val session by authViewModel.userSession.collectAsState()
    val snackbar by authViewModel.snackbarMessage.collectAsState()
    val snackbarHost = remember { SnackbarHostState() }
    var hadSession by remember { mutableStateOf(false) }
    var left by remember { mutableStateOf(false) }

    // A session that ends (sign-out, expiry) leaves the dashboard once; so does a start without
    // any stored token.
    LaunchedEffect(session) {
        if (session != null) { hadSession = true; return@LaunchedEffect }
        if (!left && (hadSession || authViewModel.peekAccessToken().isNullOrBlank())) { left = true; onLogout() }
    }
    LaunchedEffect(snackbar) {
        val msg = snackbar ?: return@LaunchedEffect
        snackbarHost.showSnackbar(msg)
        authViewModel.clearSnackbar()
    }

    val s = session
    if (s == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    val owner = s.usesFounderShellHub()
    var shell by remember(s.userId) {
        mutableStateOf(if (owner) authViewModel.founderActiveShell else s.defaultSubscriberShell() ?: if (s.isBdUser) NexoraShell.EXECUTIVE else NexoraShell.BUSINESS)
    }
    // The owner's last shell is read from TokenManager before the chooser is offered.
    var shellRead by remember(s.userId) { mutableStateOf(!owner || shell != null) }
    LaunchedEffect(s.userId) {
        if (shellRead) return@LaunchedEffect
        val saved = NexoraAppGraph.tokenManager(ctx).lastActiveShell.first()
        shell = saved?.takeIf { it != NexoraShell.ADMIN.name }?.let { name -> runCatching { NexoraShell.valueOf(name) }.getOrNull() }
        authViewModel.founderActiveShell = shell
        shellRead = true
    }
    // The active UI goes with every update check and Hop call; distributor mode follows the shell.
    LaunchedEffect(shell) {
        val sh = shell ?: return@LaunchedEffect
        ActiveUi.set(ctx, sh.name.lowercase())
        HopMode.distributor.value = sh == NexoraShell.DISTRIBUTOR
    }
    val pick: (NexoraShell) -> Unit = { picked ->
        shell = picked
        authViewModel.founderActiveShell = picked
        authViewModel.saveLastActiveShell(picked)
    }
    val switchShell: (() -> Unit)? = if (owner) ({ shell = null; authViewModel.founderActiveShell = null }) else null
    val signOut: () -> Unit = { authViewModel.logout() }

    Box(Modifier.fillMaxSize()) {
        when (shell) {
            null -> if (shellRead) ShellChooser(s, pick, signOut)
            else Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            NexoraShell.ADMIN -> AdminShell(authViewModel, s, switchShell, signOut)
            NexoraShell.EXECUTIVE -> BdShell(authViewModel, s, switchShell, signOut)
            NexoraShell.BUSINESS, NexoraShell.DISTRIBUTOR -> HopShell(authViewModel, s, shell == NexoraShell.DISTRIBUTOR, switchShell, signOut)
            NexoraShell.RETAILER -> Column(Modifier.fillMaxSize().statusBarsPadding()) {
                Box(Modifier.weight(1f)) { NoPane("Retailer") }
                TextButton(onClick = signOut, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Sign out") }
            }
        }
        SnackbarHost(snackbarHost, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
    }
}

@Composable
private fun ShellChooser(session: UserSession, onPick: (NexoraShell) -> Unit, onSignOut: () -> Unit) {
    val c = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Hello, ${session.greetingName()}", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Choose how to open ${session.displayTitle()}", style = MaterialTheme.typography.bodyMedium, color = c.onSurface.copy(alpha = 0.6f))
        SHELL_OPTIONS.forEach { o ->
            Surface(
                onClick = { onPick(o.shell) },
                enabled = !o.previewOnly,
                shape = RoundedCornerShape(16.dp),
                color = c.surface,
                tonalElevation = 1.dp,
                shadowElevation = 1.dp,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    Icon(o.icon, contentDescription = null, tint = if (o.previewOnly) c.outline else c.primary, modifier = Modifier.size(28.dp))
                    Column {
                        Text(o.title + if (o.previewOnly) " · preview" else "", fontWeight = FontWeight.SemiBold)
                        Text(o.subtitle, style = MaterialTheme.typography.bodySmall, color = c.onSurface.copy(alpha = 0.6f))
                    }
                }
            }
        }
        TextButton(onClick = onSignOut) { Text("Sign out") }
    }
}

/** A destination with no screen: its title and a note. */
@Composable
private fun NoPane(title: String) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text("This module's screen is not part of this app build.", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun SignOutConfirm(show: MutableState<Boolean>, onSignOut: () -> Unit) {
    if (!show.value) return
    GlassAlertDialog(
        onDismissRequest = { show.value = false },
        title = "Sign out?",
        text = "You will need your user ID and password to sign in again.",
        confirmLabel = "Sign out",
        confirmTone = GlassConfirmTone.Destructive,
        onConfirm = { show.value = false; onSignOut() },
    )
}

// ───────────────────────── Executive (BD) shell ─────────────────────────

private class BdDrawerClose17(
    private val drawerState: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the drawer finishes closing; the scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}

private class BdDrawerClose23a(
    private val drawerState: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the drawer finishes closing; the scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}

private class BdDrawerClose23b(
    private val drawerState: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the drawer finishes closing; the scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}

private class BdDrawerClose23c(
    private val drawerState: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the drawer finishes closing; the scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}

/**
 * Removes the observer when the DisposableEffect leaves composition or its keys change.
 */
private class GdriveObserverDisposable(
    private val gdriveLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        gdriveLifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/**
 * Unregisters the observer when the effect is disposed, so no further events arrive.
 */
private class MailSyncObserverDisposable(
    private val mailSyncLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        mailSyncLifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/** Bottom tabs of the BD shell: view, label key, icon. */
private val BD_TABS = listOf(
    Triple("home", BdUiKey.BOTTOM_MY_DAY, R.drawable.ic_nav_my_day),
    Triple("market", BdUiKey.BOTTOM_MARKET_VISIT, R.drawable.ic_nav_market_visit),
    Triple("so", BdUiKey.BOTTOM_ORDER_DESK, R.drawable.ic_nav_order_desk),
    Triple("todo", BdUiKey.BOTTOM_TODO, R.drawable.ic_nav_todo),
)

/** Drawer label keys of the BD drawer destinations; catalogues keep their own label. */
private val BD_DRAWER_KEYS = mapOf(
    "target" to BdUiKey.DRAWER_TARGET, "party" to BdUiKey.DRAWER_CUSTOMERS,
    "distributor_zone" to BdUiKey.DRAWER_DIST_ZONE, "articles" to BdUiKey.DRAWER_ARTICLES,
    "pjp" to BdUiKey.DRAWER_PJP, "call_list" to BdUiKey.DRAWER_CALL_LIST,
)

/** The drawer in the user's saved order; destinations the saved order lacks follow in their own order. */
private fun bdDrawerItems(order: List<String>): List<BdDrawerDestination> =
    order.mapNotNull { BdDrawerDestinations.byId(it) }.distinct() +
        BdDrawerDestinations.all.filter { it.id !in order }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BdShell(vm: AuthViewModel, session: UserSession, onSwitchShell: (() -> Unit)?, onSignOut: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val language by vm.interfaceLanguage.collectAsState()
    val helpLanguage by vm.helpLanguage.collectAsState()
    val order by vm.bdDrawerOrder.collectAsState()
    var view by remember { mutableStateOf(vm.bdCurrentView) }
    var zoneSection by remember { mutableStateOf(vm.bdDistributorZoneSection) }
    val settingsSection = remember { mutableStateOf(vm.bdSettingsSection) }
    var deskTab by remember { mutableStateOf(vm.bdOrderDeskTab) }
    var showAsk by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    val confirmSignOut = remember { mutableStateOf(false) }
    // The view model keeps the place across recreation of this screen.
    SideEffect {
        vm.bdCurrentView = view
        vm.bdDistributorZoneSection = zoneSection
        vm.bdSettingsSection = settingsSection.value
        vm.bdOrderDeskTab = deskTab
    }
    val openSettings: (String?) -> Unit = { section -> view = "settings"; settingsSection.value = section }

    // One-shot requests from notifications, widgets and OAuth returns are read on resume.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (MainActivity.consumeOpenTodoTab()) view = "todo"
                if (MainActivity.consumeOpenPjp()) view = "pjp"
                if (MainActivity.consumeOpenGdrive()) { openSettings("gdrive"); vm.onReturnedFromGoogleDrive() }
                refreshSettingsSection(vm, settingsSection)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        GdriveObserverDisposable(lifecycleOwner, observer)
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && MainActivity.consumeOpenMailSync()) {
                openSettings("mail-sync")
                refreshSettingsSection(vm, settingsSection)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        MailSyncObserverDisposable(lifecycleOwner, observer)
    }
    val gdriveOauthUrl = vm.gdriveOauthUrl.collectAsState()
    val mailSyncOauthUrl = vm.mailSyncOauthUrl.collectAsState()
    LaunchedEffect(gdriveOauthUrl.value) { openGdriveOauth(gdriveOauthUrl, ctx, vm) }
    LaunchedEffect(mailSyncOauthUrl.value) { openMailSyncOauth(mailSyncOauthUrl, ctx, vm) }
    // The To-Do reminders follow each refresh of the open to-dos (after the first, empty value).
    LaunchedEffect(vm) { vm.personalTodosForReminders.drop(1).collect { TodoReminderScheduler.syncFromTodos(ctx, it) } }

    BackHandler(enabled = drawerState.isOpen) { scope.launch { closeDrawer(drawerState) } }
    BackHandler(enabled = !drawerState.isOpen && view != "home") {
        when {
            view == "distributor_zone" && zoneSection != null -> zoneSection = null
            view == "settings" && settingsSection.value != null -> settingsSection.value = null
            else -> view = "home"
        }
    }

    val title = bdHelpScreenTitle(view, zoneSection, settingsSection.value, 0, false, deskTab, language)
    val drawerItems = remember(order) { bdDrawerItems(order) }
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 12.dp)) {
                    Text(session.greetingName(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 24.dp))
                    Text(session.roleLabel(), style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp))
                    drawerItems.forEach { d ->
                        NavigationDrawerItem(
                            label = { Text(BD_DRAWER_KEYS[d.id]?.let { BdUiStrings.text(it, language) } ?: d.label) },
                            icon = { Icon(painterResource(d.iconRes), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(24.dp)) },
                            selected = view == d.view,
                            onClick = {
                                view = d.view
                                scope.launch(block = BdDrawerClose17(drawerState))
                            },
                            modifier = Modifier.padding(horizontal = 12.dp),
                        )
                    }
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    NavigationDrawerItem(
                        label = { Text(BdUiStrings.text(BdUiKey.DRAWER_ASK_NEXORA, language)) },
                        icon = { Icon(painterResource(R.drawable.ic_chatbot_robot), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(24.dp)) },
                        selected = showAsk,
                        onClick = { showAsk = true; scope.launch(block = BdDrawerClose23a(drawerState)) },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                    NavigationDrawerItem(
                        label = { Text(BdUiStrings.text(BdUiKey.DRAWER_SETTINGS, language)) },
                        icon = { Icon(painterResource(R.drawable.ic_drawer_settings), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(24.dp)) },
                        selected = view == "settings",
                        onClick = { openSettings(null); scope.launch(block = BdDrawerClose23b(drawerState)) },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                    onSwitchShell?.let { switch ->
                        NavigationDrawerItem(
                            label = { Text("Switch workspace view") },
                            icon = { Icon(Icons.Default.SwapHoriz, contentDescription = null) },
                            selected = false,
                            onClick = switch,
                            modifier = Modifier.padding(horizontal = 12.dp),
                        )
                    }
                    NavigationDrawerItem(
                        label = { Text(BdUiStrings.text(BdUiKey.DRAWER_SIGN_OUT, language)) },
                        icon = { Icon(painterResource(R.drawable.ic_drawer_signout), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(24.dp)) },
                        selected = false,
                        onClick = { confirmSignOut.value = true; scope.launch(block = BdDrawerClose23c(drawerState)) },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
            }
        },
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(title, maxLines = 1) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { openDrawer(drawerState) } }) {
                            Icon(painterResource(R.drawable.ic_drawer_menu), contentDescription = "Menu", tint = Color.Unspecified, modifier = Modifier.size(24.dp))
                        }
                    },
                    actions = {
                        IconButton(onClick = { showHelp = true }) { Icon(Icons.Default.HelpOutline, contentDescription = "Help") }
                    },
                )
            },
            bottomBar = {
                NavigationBar {
                    BD_TABS.forEach { (tab, key, icon) ->
                        NavigationBarItem(
                            selected = view == tab,
                            onClick = { view = tab },
                            icon = { Icon(painterResource(icon), contentDescription = null, tint = Color.Unspecified, modifier = Modifier.size(24.dp)) },
                            label = { Text(BdUiStrings.text(key, language), maxLines = 1) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                when (view) {
                    "home" -> Column(Modifier.fillMaxSize()) {
                        DutyCard(Modifier.padding(12.dp))
                        Box(Modifier.weight(1f)) { BdMyDayPane(vm) { view = "todo" } }
                    }
                    "market" -> BdMarketVisitPane(vm)
                    "todo" -> BdTodoPane(vm)
                    "so" -> BdOrderDesk(vm, deskTab, language) { deskTab = it }
                    "distributor_zone" -> BdZone(vm, zoneSection) { zoneSection = it }
                    "call_list" -> BdCallList(vm)
                    "catalogues" -> BdCatalogues(vm)
                    "pjp" -> BdPjpPane(vm)
                    "target" -> BdTargetPane(vm)
                    "party" -> BdPartyPane(vm)
                    "articles" -> BdArticlesPane(vm)
                    "settings" -> BdSettings(vm, settingsSection, language)
                    else -> NoPane(title)
                }
            }
        }
    }

    if (showAsk) {
        val turns by vm.askNexoraTurns.collectAsState()
        val asking by vm.isAskNexoraLoading.collectAsState()
        val askError by vm.askNexoraError.collectAsState()
        AskNexoraSheet(
            turns = turns,
            isLoading = asking,
            error = askError,
            startListening = false,
            onAsk = { question, viaVoice -> vm.askNexora(question, viaVoice) },
            onClear = { vm.clearAskNexora() },
            onDismiss = { showAsk = false },
        )
    }
    if (showHelp) {
        val context = BdHelpContext(
            currentView = view,
            distributorZoneSection = zoneSection,
            settingsSection = settingsSection.value,
            showAskNexora = showAsk,
            screenTitle = title,
        )
        BdModuleHelpDialog(BdHelpRegistry.resolve(context), helpLanguage) { showHelp = false }
    }
    SignOutConfirm(confirmSignOut, onSignOut)
}

/** Order Desk: its filled orders (tab 0), sales orders (tab 1), commercial invoices (tab 2) and the payment collection (tab 3). */
@Composable
private fun BdOrderDesk(vm: AuthViewModel, tab: Int, language: String, onTab: (Int) -> Unit) {
    val tabs = listOf(0 to BdUiStrings.text(BdUiKey.TITLE_ORDER_DESK, language), 1 to "Sales Orders", 2 to "Commercial Invoices",
        3 to BdUiStrings.text(BdUiKey.TITLE_PAYMENT_COLLECTION, language))
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tabs.indexOfFirst { it.first == tab }.coerceAtLeast(0)) {
            tabs.forEach { (index, label) ->
                Tab(selected = tab == index, onClick = { onTab(index) }, text = { Text(label, maxLines = 1) })
            }
        }
        Box(Modifier.weight(1f)) {
            if (tab == 3) {
                val data by vm.paymentCollection.collectAsState()
                val loading by vm.isPaymentCollectionLoading.collectAsState()
                val saving by vm.isPaymentCollectionSaving.collectAsState()
                val error by vm.paymentCollectionError.collectAsState()
                LaunchedEffect(Unit) { vm.fetchPaymentCollection() }
                BdPaymentCollectionPane(
                    data = data,
                    isLoading = loading,
                    isSaving = saving,
                    error = error?.ifBlank { null },
                    onRetry = { vm.fetchPaymentCollection(force = true) },
                    onAddDeposit = { entityId, trackingId, amount, date, note, done ->
                        vm.addPaymentCollectionEntry(entityId, trackingId, amount, date, note, done)
                    },
                    onDeleteDeposit = { id, done -> vm.deletePaymentCollectionEntry(id, done) },
                )
            } else if (tab == 1) BdSalesOrdersPane(vm)
            else if (tab == 2) BdCommercialInvoicesPane(vm)
            else BdFilledOrdersPane(vm)
        }
    }
}

@Composable
private fun BdZone(vm: AuthViewModel, section: String?, onSection: (String?) -> Unit) {
    val payments by vm.distributorPaymentStatus.collectAsState()
    val paymentLoading by vm.isDistributorPaymentStatusLoading.collectAsState()
    val paymentSaving by vm.isDistributorPaymentSaving.collectAsState()
    val paymentError by vm.distributorPaymentStatusError.collectAsState()
    val soa by vm.soaStatement.collectAsState()
    val soaGenerating by vm.isSoaGenerating.collectAsState()
    val soaDownloading by vm.isSoaDownloading.collectAsState()
    val soaError by vm.soaError.collectAsState()
    // The statement's Excel goes to Downloads once it arrives.
    val soaExport = vm.soaExportBytes.collectAsState()
    val ctx = LocalContext.current
    LaunchedEffect(soaExport.value) { saveSoaExport(ctx, vm, soaExport) }
    val secondary by vm.distributorSecondarySales.collectAsState()
    val secondaryLoading by vm.isDistributorSecondarySalesLoading.collectAsState()
    val secondarySaving by vm.isDistributorSecondarySalesSaving.collectAsState()
    val secondaryError by vm.distributorSecondarySalesError.collectAsState()
    val grievances by vm.grievances.collectAsState()
    val grievanceDistributors by vm.grievanceDistributors.collectAsState()
    val openCount by vm.grievanceOpenCount.collectAsState()
    val closedCount by vm.grievanceClosedCount.collectAsState()
    val grievanceLoading by vm.isGrievancesLoading.collectAsState()
    val grievanceSaving by vm.isGrievanceSaving.collectAsState()
    val grievanceError by vm.grievanceError.collectAsState()
    val zone by vm.distributorZone.collectAsState()
    val zoneError by vm.distributorZoneError.collectAsState()
    // A payment saved elsewhere (the ledger) reloads the payment status.
    LaunchedEffect(Unit) { collectPaymentChanges(vm) }
    // Each module loads when it is opened; the hub loads the zone's cards.
    LaunchedEffect(section) {
        when (section) {
            null -> vm.loadDistributorZone()
            "payments" -> vm.fetchDistributorPaymentStatus()
            "secondary_sale" -> vm.fetchDistributorSecondarySales()
            "grievances" -> vm.fetchGrievances()
        }
    }
    BdDistributorZonePane(
        section = section,
        onOpenSection = { onSection(it) },
        onBackToHub = { onSection(null) },
        paymentDistributors = payments,
        paymentLoading = paymentLoading,
        paymentSaving = paymentSaving,
        paymentError = paymentError?.ifBlank { null },
        onPaymentRetry = { vm.fetchDistributorPaymentStatus(force = true) },
        onAddDeposit = { id, season, category, amount, date, note, done ->
            vm.addDistributorPaymentDeposit(id, season, category, amount, date, note, done)
        },
        onDeleteDeposit = { id, done -> vm.deleteDistributorPaymentDeposit(id, done) },
        onEditDeposit = { id, amount, date, note, done -> vm.updateDistributorPaymentDeposit(id, amount, date, note, done) },
        onSetCdRate = { id, season, category, cd, done -> vm.setDistributorCdRate(id, season, category, cd, done) },
        onSetTdsApplicable = { id, season, category, on, done -> vm.setDistributorTdsApplicable(id, season, category, on, done) },
        soaStatement = soa,
        soaGenerating = soaGenerating,
        soaDownloading = soaDownloading,
        soaError = soaError?.ifBlank { null },
        onSoaGenerate = { bytes, name -> vm.generateStatementOfAccount(bytes, name) },
        onSoaDownloadExcel = { vm.downloadStatementOfAccountExcel() },
        onSoaClear = { vm.clearSoaStatement() },
        secondaryDistributors = secondary,
        secondaryLoading = secondaryLoading,
        secondarySaving = secondarySaving,
        secondaryError = secondaryError?.ifBlank { null },
        onSecondaryRetry = { vm.fetchDistributorSecondarySales(force = true) },
        onSecondaryUpsert = { id, year, month, amount, note, done -> vm.upsertDistributorSecondarySale(id, year, month, amount, note, done) },
        onSecondaryDelete = { id, done -> vm.deleteDistributorSecondarySale(id, done) },
        grievances = grievances,
        grievanceDistributors = grievanceDistributors,
        grievanceOpenCount = openCount,
        grievanceClosedCount = closedCount,
        grievanceLoading = grievanceLoading,
        grievanceSaving = grievanceSaving,
        grievanceError = grievanceError?.ifBlank { null },
        onGrievanceRetry = { vm.fetchGrievances(force = true) },
        onCreateGrievance = { id, text, date, mode, subject, done -> vm.createGrievance(id, text, date, mode, subject, onDone = done) },
        onResolveGrievance = { id, solution, done -> vm.resolveGrievance(id, solution, done) },
        onGrievanceFollowUp = { id, text, done -> vm.addGrievanceFollowUp(id, text) { ok, msg -> done(ok, msg.orEmpty()) } },
        zone = zone,
        zoneError = zoneError?.ifBlank { null },
    )
}

@Composable
private fun BdCallList(vm: AuthViewModel) {
    val ctx = LocalContext.current
    val batches by vm.callListBatches.collectAsState()
    val active by vm.callListActive.collectAsState()
    val rows by vm.callListRows.collectAsState()
    val total by vm.callListTotal.collectAsState()
    val loading by vm.isCallListLoading.collectAsState()
    val saving by vm.isCallListSaving.collectAsState()
    val error by vm.callListError.collectAsState()
    val daily by vm.dailyRetailerQueue.collectAsState()
    val questions by vm.dailyCallQuestions.collectAsState()
    val archive by vm.dailyCallArchive.collectAsState()
    val archiveDay by vm.dailyCallArchiveDay.collectAsState()
    BdCallListPane(
        batches = batches,
        activeBatch = active,
        rows = rows,
        total = total,
        isLoading = loading,
        isSaving = saving,
        error = error?.ifBlank { null },
        dailyQueue = daily,
        dailyQuestionRefs = questions.mapNotNull { it.question },
        dailyArchive = archive,
        dailyArchiveDay = archiveDay,
        onRefreshBatches = { vm.fetchCallListBatches() },
        onUpload = { bytes, name -> vm.uploadCallList(bytes, name) },
        onOpenBatch = { vm.openCallListBatch(it) },
        onCloseBatch = { vm.closeCallListBatch() },
        onDeleteBatch = { vm.deleteCallListBatch(it) },
        onFilter = { state, city, district, status -> vm.setCallListFilters(state, city, district, status) },
        onSaveRow = { id, statuses, profile, brands, deals, note, done ->
            vm.updateCallListRow(id, callStatuses = statuses, profileNotes = profile, brandsCarried = brands, dealsIn = deals, feedbackNote = note, onDone = done)
        },
        onAddBrand = { name, done -> vm.addCallListBrand(name) { ok, list -> done(ok, list.orEmpty()) } },
        onAddDeal = { name, done -> vm.addCallListDeal(name) { ok, list -> done(ok, list.orEmpty()) } },
        onExport = { vm.exportCallList(ctx) },
        onClearError = { vm.clearCallListError() },
        onRefreshDaily = { vm.fetchDailyRetailerQueue() },
        onDailyStatus = { id, status, qa, done -> vm.setDailyRetailerStatus(id, status, qa, done) },
        onDailySaveAnswers = { id, qa, done -> vm.saveDailyRetailerAnswers(id, qa, done) },
        onLoadDailyArchive = { vm.fetchDailyCallArchive() },
        onOpenDailyArchiveDay = { vm.fetchDailyCallArchiveDay(it) },
        onClearDailyArchiveDay = { vm.clearDailyCallArchiveDay() },
    )
}

@Composable
private fun BdCatalogues(vm: AuthViewModel) {
    val ctx = LocalContext.current
    val connected by vm.gdriveConnected.collectAsState()
    val backupReady by vm.gdriveBackupReady.collectAsState()
    val files by vm.gdriveFiles.collectAsState()
    val statusLoading by vm.isGdriveLoading.collectAsState()
    val filesLoading by vm.isGdriveFilesLoading.collectAsState()
    val syncing by vm.isGdriveSyncing.collectAsState()
    val uploading by vm.isGdriveUploading.collectAsState()
    val opening by vm.gdriveOpeningFileId.collectAsState()
    val previewing by vm.gdrivePreviewingFileId.collectAsState()
    val pdfFile by vm.gdrivePreviewPdfFile.collectAsState()
    val pdfTitle by vm.gdrivePreviewPdfTitle.collectAsState()
    val sheet by vm.gdriveSpreadsheetPreview.collectAsState()
    val sheetLoading by vm.gdriveSpreadsheetPreviewLoading.collectAsState()
    val sheetError by vm.gdriveSpreadsheetPreviewError.collectAsState()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.uploadGdriveCatalogue(ctx, uri)
    }
    LaunchedEffect(Unit) {
        vm.fetchGoogleDriveStatus()
        vm.ensureGdriveFilesLoaded()
    }
    BdCataloguesPane(
        connected = connected,
        backupReady = backupReady,
        files = files,
        isStatusLoading = statusLoading,
        isLoading = filesLoading,
        isSyncing = syncing,
        isUploading = uploading,
        openingFileId = opening ?: previewing,
        onSync = { vm.syncGdriveFiles() },
        onUpload = { picker.launch(arrayOf("application/pdf", "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation")) },
        onOpenExternal = { vm.openGdriveFileExternally(ctx, it) },
        onPreview = { vm.previewGdriveFile(ctx, it) },
    )
    pdfFile?.let { NexoraPdfViewerSheet(it, pdfTitle ?: it.name, onDismiss = { vm.clearGdrivePreview() }) }
    if (sheet != null || sheetLoading || sheetError != null) {
        NexoraSpreadsheetViewerSheet(sheet, sheetLoading, sheetError, onDismiss = { vm.clearGdrivePreview() })
    }
}

/** BD settings hub: a row per section; each section opens its screen. */
@Composable
private fun BdSettings(vm: AuthViewModel, section: MutableState<String?>, language: String) {
    LaunchedEffect(section.value) { refreshSettingsSection(vm, section) }
    when (section.value) {
        null -> Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(BdUiStrings.text(BdUiKey.SETTINGS_CHOOSE_MODULE, language), style = MaterialTheme.typography.titleSmall)
            val gdriveOn by vm.gdriveConnected.collectAsState()
            SettingsHubRow(BdUiStrings.text(BdUiKey.SETTINGS_PROFILE, language), BdUiStrings.text(BdUiKey.SETTINGS_PROFILE_SUB, language), R.drawable.ic_set_profile) { section.value = "profile" }
            SettingsHubRow(
                BdUiStrings.text(BdUiKey.SETTINGS_GDRIVE, language),
                BdUiStrings.text(if (gdriveOn) BdUiKey.SETTINGS_GDRIVE_CONNECTED else BdUiKey.SETTINGS_GDRIVE_NOT, language),
                R.drawable.ic_set_gdrive,
            ) { section.value = "gdrive" }
            SettingsHubRow("Mail sync", "Sales orders from your mailbox", R.drawable.ic_set_notifications) { section.value = "mail-sync" }
            SettingsHubRow(BdUiStrings.text(BdUiKey.SETTINGS_LANGUAGE, language), BdUiStrings.text(BdUiKey.SETTINGS_LANGUAGE_SUB, language), R.drawable.ic_set_language) { section.value = "language" }
            SettingsHubRow(BdUiStrings.text(BdUiKey.SETTINGS_CUSTOMIZE, language), BdUiStrings.text(BdUiKey.SETTINGS_CUSTOMIZE_SUB, language), R.drawable.ic_set_customize) { section.value = "customize" }
            SettingsHubRow(BdUiStrings.text(BdUiKey.SETTINGS_NOTIFICATIONS, language), BdUiStrings.text(BdUiKey.SETTINGS_NOTIFICATIONS_SUB, language), R.drawable.ic_set_notifications) { section.value = "notifications" }
            SettingsHubRow(BdUiStrings.text(BdUiKey.SETTINGS_UPDATES, language), BdUiStrings.text(BdUiKey.SETTINGS_UPDATES_SUB, language), R.drawable.ic_set_updates) { section.value = "updates" }
            SettingsHubRow(BdUiStrings.text(BdUiKey.SETTINGS_TROUBLESHOOT, language), BdUiStrings.text(BdUiKey.SETTINGS_TROUBLESHOOT_SUB, language), R.drawable.ic_set_troubleshoot) { section.value = "nexora-troubleshoot" }
        }
        "profile" -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { HopMyProfilePane(); SignOutOtherDevicesRow(); DeleteMyAccountRow(vm) }
        "gdrive" -> {
            val connected by vm.gdriveConnected.collectAsState()
            val status by vm.gdriveStatusText.collectAsState()
            ConnectSection(BdUiStrings.text(BdUiKey.TITLE_GDRIVE, language), status, connected, { vm.connectGoogleDrive() }, { vm.disconnectGoogleDrive() })
        }
        "mail-sync" -> {
            val connected by vm.mailSyncConnected.collectAsState()
            val status by vm.mailSyncStatusText.collectAsState()
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                ConnectSection("Mail sync", status, connected, { vm.connectMailSync() }, { vm.disconnectMailSync() })
                if (connected) SoMailReviewSection()
            }
        }
        "language" -> {
            val current by vm.interfaceLanguage.collectAsState()
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(BdUiStrings.text(BdUiKey.LANG_SECTION_TITLE, language), style = MaterialTheme.typography.titleSmall)
                Text(BdUiStrings.text(BdUiKey.LANG_SECTION_HINT, language), style = MaterialTheme.typography.bodySmall)
                HelpLanguages.SETTINGS_ORDER.forEach { code ->
                    NavigationDrawerItem(
                        label = { Text(HelpLanguages.displayName(code)) },
                        selected = current == code,
                        onClick = { vm.setInterfaceLanguage(code); vm.setHelpLanguage(code) },
                    )
                }
            }
        }
        "customize" -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            BdSettingsCustomizeSection(vm)
            BdSettingsAskNexoraVoicePane()
            BdSettingsWatchPane()
        }
        "nexora-troubleshoot" -> BdAskNexoraTroubleshootPane(vm)
        "updates" -> AppUpdatesPane()
        else -> NoPane(bdHelpScreenTitle("settings", null, section.value, 0, false, 0, language))
    }
}

@Composable
private fun ConnectSection(title: String, status: String, connected: Boolean, onConnect: () -> Unit, onDisconnect: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall)
        if (connected) OutlinedButton(onClick = onDisconnect) { Text("Disconnect") }
        else OutlinedButton(onClick = onConnect) { Text("Connect") }
    }
}

// ───────────────────────── Business / Distributor shell ─────────────────────────

/**
 * Private to this file. items holds HopDrawerDest entries rather than key strings.
 */
private data class HopMenuSection(val title: String, val icon: String, val tint: Long, val items: List<HopDrawerDest>)

/** The Business drawer, section by section; the dashboard sits above them. */
private val HOP_MENU = listOf(
    HopMenuSection("Sale", "🧾", 0xFF2563EB, listOf(
        HopDrawerDest.PARTIES, HopDrawerDest.NOTES, HopDrawerDest.INVOICES, HopDrawerDest.COMMISSION,
        HopDrawerDest.SALE_ESTIMATES, HopDrawerDest.SALE_PROFORMA, HopDrawerDest.PAYMENTS, HopDrawerDest.SALE_ORDERS,
        HopDrawerDest.SALE_CHALLAN, HopDrawerDest.SALE_RETURNS, HopDrawerDest.SALE_FA, HopDrawerDest.REPEAT_BILLS,
    )),
    HopMenuSection("Purchase", "🛒", 0xFF7C3AED, listOf(
        HopDrawerDest.PURCHASE_BILLS, HopDrawerDest.PURCHASE_PAYMENT_OUT, HopDrawerDest.PURCHASE_EXPENSES,
        HopDrawerDest.WA_EXPENSES, HopDrawerDest.OTHER_INCOME, HopDrawerDest.PURCHASE_ORDERS,
        HopDrawerDest.PURCHASE_RETURNS, HopDrawerDest.PURCHASE_FA,
    )),
    HopMenuSection("Inventory", "📦", 0xFF059669, listOf(
        HopDrawerDest.PRODUCTS, HopDrawerDest.SAMPLES, HopDrawerDest.FABRIC_PREVIEW, HopDrawerDest.VENDOR_CMP,
        HopDrawerDest.ORDERS, HopDrawerDest.DISPATCHES, HopDrawerDest.COMPLAINTS, HopDrawerDest.STOCK,
        HopDrawerDest.GODOWNS, HopDrawerDest.MANUFACTURE, HopDrawerDest.STOCK_REORDER,
    )),
    HopMenuSection("Cash & bank", "🏦", 0xFF0891B2, listOf(
        HopDrawerDest.BANKING, HopDrawerDest.LOANS, HopDrawerDest.FIXED_ASSETS, HopDrawerDest.CURRENCIES,
    )),
    HopMenuSection("Reports", "📊", 0xFFEA580C, listOf(
        HopDrawerDest.BOOKS, HopDrawerDest.GST_REPORTS, HopDrawerDest.JOURNAL, HopDrawerDest.CHART_OF_ACCOUNTS,
        HopDrawerDest.ACCOUNT_STATEMENTS, HopDrawerDest.RECEIVABLES, HopDrawerDest.OVERDUE_BILLS, HopDrawerDest.REMINDERS,
        HopDrawerDest.CUSTOMER_DASH, HopDrawerDest.DAILY, HopDrawerDest.PROFIT, HopDrawerDest.FORECAST,
        HopDrawerDest.TARGETS, HopDrawerDest.TALLY_EXPORT, HopDrawerDest.BULK_BILLS,
    )),
    HopMenuSection("One Office", "🗂", 0xFF4F46E5, listOf(
        HopDrawerDest.MY_WORK, HopDrawerDest.APPROVALS, HopDrawerDest.WORK_CALENDAR, HopDrawerDest.MY_CLAIMS,
        HopDrawerDest.OF_ENQUIRIES, HopDrawerDest.OF_WA_INBOX, HopDrawerDest.OF_ORDERS, HopDrawerDest.OF_RECEIPTS,
        HopDrawerDest.OF_OPERATIONS, HopDrawerDest.OF_SUPPLIER_BILLS, HopDrawerDest.OF_SAMPLES, HopDrawerDest.OF_MOVEMENTS,
        HopDrawerDest.OF_DEMANDS, HopDrawerDest.OF_TICKETS, HopDrawerDest.OF_OCCASIONS, HopDrawerDest.OF_TARGETS,
        HopDrawerDest.OF_LOST, HopDrawerDest.OF_HANDOVERS, HopDrawerDest.WORK_MANAGEMENT,
    )),
    HopMenuSection("Distribution", "🚚", 0xFFB45309, listOf(
        HopDrawerDest.DIST_ORDERS, HopDrawerDest.DIST_LEDGER, HopDrawerDest.DIST_BRAND_DESK, HopDrawerDest.DIST_TERMS_BOOK,
        HopDrawerDest.DIST_GOODS_RECEIVED, HopDrawerDest.DIST_COMPANY_REPORT, HopDrawerDest.DIST_COMPANIES,
        HopDrawerDest.DIST_PRICE_CALC, HopDrawerDest.DIST_CATEGORY_GST, HopDrawerDest.DIST_BULK_IMPORT,
        HopDrawerDest.DIST_RETAILER_GOODS, HopDrawerDest.DIST_WAREHOUSE, HopDrawerDest.DIST_FORECAST,
        HopDrawerDest.DIST_ARTICLES, HopDrawerDest.DIST_PRICE_CHANGES, HopDrawerDest.DIST_RETAILER_DUES,
        HopDrawerDest.DIST_STAFF, HopDrawerDest.DIST_PROFIT,
    )),
    HopMenuSection("Team", "👥", 0xFF0D9488, listOf(
        HopDrawerDest.TEAM_DUTY, HopDrawerDest.EMPLOYEES, HopDrawerDest.SALARY, HopDrawerDest.STAFF_PERMISSIONS,
    )),
    HopMenuSection("Settings", "⚙️", 0xFF475569, listOf(
        HopDrawerDest.COMPANY_PROFILE, HopDrawerDest.APP_SETTINGS, HopDrawerDest.BUSINESS_RULES, HopDrawerDest.ITEM_SETTINGS,
        HopDrawerDest.THEME, HopDrawerDest.PRINT_THEME, HopDrawerDest.FINANCIAL_YEAR, HopDrawerDest.UTILITIES,
        HopDrawerDest.APP_LOCK, HopDrawerDest.CHANGE_PASSCODE, HopDrawerDest.GOOGLE_DRIVE, HopDrawerDest.CATALOGUES,
        HopDrawerDest.FABRIC_LIBRARY, HopDrawerDest.AUDIT_LOG, HopDrawerDest.RECYCLE_BIN, HopDrawerDest.UPDATES,
        HopDrawerDest.FEEDBACK, HopDrawerDest.VYAPAR_IMPORT, HopDrawerDest.WIPE_DATA,
    )),
)

/**
 * Suspends until the drawer's close animation finishes or is cancelled.
 */
private suspend fun closeHopDrawerFromSlot2(hopDrawerState: DrawerState) {
    hopDrawerState.close()
}

/**
 * Suspends until the close animation ends, and cancellation interrupts it.
 */
private suspend fun closeHopDrawerFromSlot3(hopDrawerState: DrawerState) {
    hopDrawerState.close()
}

private suspend fun refreshHopFeedbackBadge(context: android.content.Context) {
    // Only forwards to HopFeedback.refreshBadge and adds no error handling.
    com.talterel.nexora20.ui.hop.HopFeedback.refreshBadge(context)
}

/** The page a [HopMode.navigate] request opens: bottom-tab routes, a feedback id, or a drawer key. */
private fun hopNavTarget(to: String): String = when {
    to == "Home" -> HopDrawerDest.DASHBOARD.key
    to == "Reports" -> HopDrawerDest.BOOKS.key
    to == "Customers" -> HopDrawerDest.PARTIES.key
    to.all { it.isDigit() } -> HopDrawerDest.FEEDBACK.key
    else -> to
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HopShell(vm: AuthViewModel, session: UserSession, distributor: Boolean, onSwitchShell: (() -> Unit)?, onSignOut: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val hopDrawerState = rememberDrawerState(DrawerValue.Closed)
    var page by remember { mutableStateOf(vm.hopCurrentView) }
    var showHelp by remember { mutableStateOf(false) }
    val confirmSignOut = remember { mutableStateOf(false) }
    SideEffect { vm.hopCurrentView = page }
    val token = NexoraAppGraph.tokenManager(ctx).peekAccessToken()

    // Permissions, firm name, offline sync and prefetch for this token and UI.
    LaunchedEffect(token, distributor) {
        if (token.isNullOrBlank()) return@LaunchedEffect
        HopPerms.load(token)
        runCatching { refreshHopFirmName(ctx) }
        refreshHopFeedbackBadge(ctx)
        runCatching { checkHopSync(token) }
        runCatching { prefetchHopTokens(token) }
    }
    // One-shot page requests from bills, notifications and shares.
    val navRequest = HopMode.navigate.value
    LaunchedEffect(navRequest) {
        val to = navRequest ?: return@LaunchedEffect
        HopMode.navigate.value = null
        val target = hopNavTarget(to)
        if (HopPerms.canOpen(target)) page = target
    }
    // A bill asked for by a report line, a work item or a guard's action opens its sheet over the page.
    val docRequest = HopMode.openDoc.value
    val docShown by vm.docPreview.collectAsState()
    LaunchedEffect(docRequest) { docRequest?.let { vm.openDocPreview(it) } }
    val open: (String) -> Unit = { key ->
        DrawerUse.hit(ctx, key)
        page = key
        vm.clearDocPreview(); HopMode.openDoc.value = null
    }

    BackHandler(enabled = hopDrawerState.isOpen) { scope.launch { closeHopDrawerFromSlot3(hopDrawerState) } }
    BackHandler(enabled = !hopDrawerState.isOpen && page != HopDrawerDest.DASHBOARD.key) { page = HopDrawerDest.DASHBOARD.key }

    ModalNavigationDrawer(
        drawerState = hopDrawerState,
        drawerContent = {
            ModalDrawerSheet {
                HopDrawer(session, distributor, page, hopDrawerState.isOpen,
                    onOpen = { key -> open(key); scope.launch { closeHopDrawerFromSlot2(hopDrawerState) } },
                    onSwitchShell = onSwitchShell?.let { switch -> { scope.launch { closeHopDrawerFromSlot3(hopDrawerState) }; switch() } },
                    onSignOut = { confirmSignOut.value = true; scope.launch { closeHopDrawerFromSlot3(hopDrawerState) } },
                )
            }
        },
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(HopDrawerDest.fromKey(page)?.label ?: session.displayTitle(), maxLines = 1) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch { openHopDrawer(hopDrawerState) } }) {
                            Icon(Icons.Default.Menu, contentDescription = "Menu")
                        }
                    },
                    actions = {
                        GuardBarIcon(distributor = distributor, screenKey = page)
                        IconButton(onClick = { showHelp = true }) { Icon(Icons.Default.HelpOutline, contentDescription = "Help") }
                    },
                )
            },
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                HopPage(vm, page, token.orEmpty(), open)
                if (docRequest != null && docShown != null) Surface(Modifier.fillMaxSize()) {
                    HopDocSheet(vm) { vm.clearDocPreview(); HopMode.openDoc.value = null }
                }
            }
        }
    }
    if (showHelp) HopHelpSheet(screenKey = page) { showHelp = false }
    SignOutConfirm(confirmSignOut, onSignOut)
}

@Composable
private fun HopDrawer(
    session: UserSession,
    distributor: Boolean,
    page: String,
    isOpen: Boolean,
    onOpen: (String) -> Unit,
    onSwitchShell: (() -> Unit)?,
    onSignOut: () -> Unit,
) {
    val ctx = LocalContext.current
    val user = session.username.orEmpty()
    val figures = DrawerFigures.rememberFigures(isOpen)
    val pins = DrawerPins.of(ctx, user).mapNotNull { HopDrawerDest.fromKey(it) }.filter { HopPerms.canOpen(it.key) }
    // The most opened pages, read again each time the drawer opens.
    val mostUsed = remember(isOpen) {
        DrawerUse.counts(ctx).entries.sortedByDescending { it.value }
            .mapNotNull { HopDrawerDest.fromKey(it.key) }
            .filter { it != HopDrawerDest.DASHBOARD && it !in pins && HopPerms.canOpen(it.key) }.take(3)
    }
    // Distribution comes first in the distributor UI.
    val sections = if (distributor) HOP_MENU.sortedByDescending { it.title == "Distribution" } else HOP_MENU

    @Composable
    fun destItem(d: HopDrawerDest) {
        NavigationDrawerItem(
            label = {
                Column {
                    Text(d.label)
                    figures[d.key]?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                }
            },
            selected = page == d.key,
            onClick = { onOpen(d.key) },
            badge = {
                if (d != HopDrawerDest.DASHBOARD) {
                    IconButton(onClick = { DrawerPins.toggle(ctx, user, d.key) }, modifier = Modifier.size(32.dp)) {
                        Icon(if (d in pins) Icons.Filled.PushPin else Icons.Outlined.PushPin, contentDescription = "Pin", modifier = Modifier.size(16.dp))
                    }
                }
            },
            modifier = Modifier.padding(horizontal = 12.dp),
        )
    }

    LazyColumn(Modifier.fillMaxSize().padding(vertical = 12.dp)) {
        item {
            Column(Modifier.padding(horizontal = 24.dp, vertical = 4.dp)) {
                Text(session.displayTitle(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(session.greetingName() + " · " + session.roleLabel(), style = MaterialTheme.typography.bodySmall)
            }
            Box(Modifier.padding(horizontal = 16.dp)) { HopFirmSwitcher() }
            NavigationDrawerItem(
                label = { Text(HopDrawerDest.DASHBOARD.label) },
                icon = { Icon(Icons.Default.Dashboard, contentDescription = null) },
                selected = page == HopDrawerDest.DASHBOARD.key,
                onClick = { onOpen(HopDrawerDest.DASHBOARD.key) },
                modifier = Modifier.padding(horizontal = 12.dp),
            )
        }
        if (pins.isNotEmpty()) {
            item { DrawerHeader("📌", "Pinned", 0xFF475569) }
            items(pins) { destItem(it) }
        }
        if (mostUsed.isNotEmpty()) {
            item { DrawerHeader("⭐", "Most used", 0xFF475569) }
            items(mostUsed) { destItem(it) }
        }
        sections.forEach { section ->
            val visible = section.items.filter { HopPerms.canOpen(it.key) }
            if (visible.isNotEmpty()) {
                item { DrawerHeader(section.icon, section.title, section.tint) }
                items(visible) { destItem(it) }
            }
        }
        item {
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            onSwitchShell?.let { switch ->
                NavigationDrawerItem(
                    label = { Text("Switch workspace view") },
                    icon = { Icon(Icons.Default.SwapHoriz, contentDescription = null) },
                    selected = false,
                    onClick = switch,
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
            }
            NavigationDrawerItem(
                label = { Text(stringResource(R.string.my_profile_title)) },
                selected = page == "my_profile",
                onClick = { onOpen("my_profile") },
                modifier = Modifier.padding(horizontal = 12.dp),
            )
            NavigationDrawerItem(
                label = { Text("Sign out") },
                icon = { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null) },
                selected = false,
                onClick = onSignOut,
                modifier = Modifier.padding(horizontal = 12.dp),
            )
        }
    }
}

@Composable
private fun DrawerHeader(icon: String, title: String, tint: Long) {
    Text(
        "$icon  $title",
        style = MaterialTheme.typography.labelLarge,
        color = Color(tint),
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 28.dp, top = 14.dp, bottom = 4.dp),
    )
}

/** The page for a drawer key: its screen, else a note. */
@Composable
private fun HopPage(vm: AuthViewModel, key: String, token: String, onOpenPage: (String) -> Unit) {
    when (key) {
        HopDrawerDest.DASHBOARD.key -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            HopSearchPane(vm, onOpenPage)
            HopOfflineCard()
            HopMyDayCard(onOpenPage = onOpenPage, onOpenDay = { onOpenPage(HopDrawerDest.DAILY.key) })
            HopMyCardsHome(onOpenPage = onOpenPage)
            Spacer(Modifier.height(24.dp))
        }
        HopDrawerDest.REMINDERS.key -> HopRemindersScreen()
        HopDrawerDest.BOOKS.key -> HopReportsScreen(onOpenDoc = { HopMode.openDoc.value = it })
        HopDrawerDest.FORECAST.key, HopDrawerDest.DIST_FORECAST.key -> HopForecastScreen(onOpenDoc = { HopMode.openDoc.value = it })
        HopDrawerDest.WA_EXPENSES.key -> HopWaExpensesScreen(handlePending = true)
        HopDrawerDest.ITEM_SETTINGS.key -> HopItemSettingsPane(vm)
        HopDrawerDest.STOCK_REORDER.key -> HopReorderPane(vm)
        HopDrawerDest.MANUFACTURE.key -> HopManufacturePane(vm)
        HopDrawerDest.CURRENCIES.key -> HopCurrenciesPane()
        HopDrawerDest.TARGETS.key -> HopTargetsScreen()
        HopDrawerDest.MY_WORK.key -> HopMyWorkPane()
        HopDrawerDest.APPROVALS.key -> HopApprovalsScreen()
        HopDrawerDest.WORK_CALENDAR.key -> HopWorkCalendarPane()
        HopDrawerDest.MY_CLAIMS.key -> HopClaimsPane()
        HopDrawerDest.OF_ENQUIRIES.key -> HopEnquiriesPane()
        HopDrawerDest.OF_WA_INBOX.key -> HopWaInboxPane()
        HopDrawerDest.OF_RECEIPTS.key -> HopReceiptsPane()
        HopDrawerDest.CHANGE_PASSCODE.key -> ChangePasscodeScreen()
        HopDrawerDest.APP_LOCK.key -> AppLockScreen()
        HopDrawerDest.FEEDBACK.key -> HopFeedbackPane()
        HopDrawerDest.SALARY.key, HopDrawerDest.EMPLOYEES.key -> HopStaffPane()
        HopDrawerDest.COMPANY_PROFILE.key -> HopFirmProfilePane(vm)
        HopDrawerDest.RECYCLE_BIN.key -> HopRecycleBinPane(vm)
        HopDrawerDest.APP_SETTINGS.key -> HopAppSettingsPane()
        HopDrawerDest.PRINT_THEME.key -> HopPrintThemePane(vm)
        HopDrawerDest.WIPE_DATA.key -> HopWipeDataPane(vm)
        HopDrawerDest.FINANCIAL_YEAR.key -> HopFinancialYearPane(vm)
        HopDrawerDest.VYAPAR_IMPORT.key -> HopVyaparImportPane(vm)
        HopDrawerDest.GOOGLE_DRIVE.key -> HopBackupsPane()
        HopDrawerDest.DIST_CATEGORY_GST.key -> DistCategoryGstScreen()
        HopDrawerDest.DIST_GOODS_RECEIVED.key -> DistGoodsReceivedScreen()
        HopDrawerDest.DIST_PRICE_CALC.key -> DistPriceCalcScreen()
        HopDrawerDest.DIST_PRICE_CHANGES.key -> DistPriceChangesScreen()
        HopDrawerDest.DIST_COMPANIES.key -> DistCompaniesPane(vm)
        HopDrawerDest.DIST_ORDERS.key -> DistSoPane()
        HopDrawerDest.DIST_BULK_IMPORT.key -> DistBulkImportPane()
        HopDrawerDest.DIST_LEDGER.key -> DistLedgerPane()
        HopDrawerDest.TEAM_DUTY.key -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { DutyCard(Modifier.padding(12.dp)); TeamDutySheet(Modifier.padding(12.dp)) }
        HopDrawerDest.DIST_BRAND_DESK.key -> DistBrandDeskPane()
        HopDrawerDest.DIST_WAREHOUSE.key -> DistWarehousePane()
        HopDrawerDest.DIST_TERMS_BOOK.key -> DistTermsBookPane(vm)
        HopDrawerDest.DIST_RETAILER_DUES.key -> DistRetailerDuesPane()
        HopDrawerDest.DIST_ARTICLES.key -> DistArticlesPane(vm)
        HopDrawerDest.TEAM_DUTY.key -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { DutyCard(Modifier.padding(12.dp)) }
        HopDrawerDest.CATALOGUES.key -> HopBrochuresPane(token)
        HopDrawerDest.UPDATES.key -> AppUpdatesPane()
        HopDrawerDest.PARTIES.key -> HopPartiesPane(vm)
        HopDrawerDest.PRODUCTS.key -> HopProductsPane(vm)
        HopDrawerDest.STOCK.key -> HopStockPane(vm)
        HopDrawerDest.BANKING.key -> HopBankingPane(vm)
        HopDrawerDest.LOANS.key -> HopLoansPane(vm)
        HopDrawerDest.FIXED_ASSETS.key -> HopFixedAssetsPane(vm)
        HopDrawerDest.GST_REPORTS.key -> HopGstReportsPane(vm)
        HopDrawerDest.TALLY_EXPORT.key -> HopTallyExportPane(vm)
        HopDrawerDest.COMMISSION.key -> HopCommissionPane(vm)
        HopDrawerDest.STAFF_PERMISSIONS.key -> HopStaffRolesPane()
        HopDrawerDest.ORDERS.key -> HopOrdersPane(vm)
        HopDrawerDest.DISPATCHES.key -> HopDispatchPane(vm)
        HopDrawerDest.COMPLAINTS.key -> HopComplaintsPane(vm)
        HopDrawerDest.SAMPLES.key -> HopSamplesPane(vm)
        HopDrawerDest.VENDOR_CMP.key -> HopVendorComparePane(vm)
        HopDrawerDest.FABRIC_PREVIEW.key -> HopFabricPreviewPane(vm)
        HopDrawerDest.FABRIC_LIBRARY.key -> HopFabricLibraryPane(token)
        HopDrawerDest.ACCOUNT_STATEMENTS.key -> HopReportsScreen(preset = "party_statement", onOpenDoc = { HopMode.openDoc.value = it })
        HopDrawerDest.CHART_OF_ACCOUNTS.key -> HopReportsScreen(preset = "trial_balance", onOpenDoc = { HopMode.openDoc.value = it })
        HopDrawerDest.RECEIVABLES.key -> HopReportsScreen(preset = "outstanding", onOpenDoc = { HopMode.openDoc.value = it })
        HopDrawerDest.PROFIT.key -> HopReportsScreen(preset = "bill_profit", onOpenDoc = { HopMode.openDoc.value = it })
        HopDrawerDest.OVERDUE_BILLS.key -> HopOverdueBillsPane(vm)
        HopDrawerDest.CUSTOMER_DASH.key -> HopCustomerDashPane(vm)
        HopDrawerDest.BUSINESS_RULES.key -> HopBusinessRulesPane()
        HopDrawerDest.OF_TARGETS.key -> HopGroupTargetsPane()
        HopDrawerDest.THEME.key -> HopThemePane(vm)
        HopDrawerDest.OF_ORDERS.key, HopDrawerDest.OF_OPERATIONS.key, HopDrawerDest.OF_SUPPLIER_BILLS.key, HopDrawerDest.OF_SAMPLES.key,
        HopDrawerDest.OF_MOVEMENTS.key, HopDrawerDest.OF_DEMANDS.key, HopDrawerDest.OF_TICKETS.key, HopDrawerDest.OF_OCCASIONS.key,
        HopDrawerDest.OF_LOST.key, HopDrawerDest.OF_HANDOVERS.key -> HopRecordPane(recordKindOf(key)!!)
        HopDrawerDest.NOTES.key -> HopNotesPane(token)
        HopDrawerDest.REPEAT_BILLS.key -> HopRepeatBillsPane(token)
        HopDrawerDest.DAILY.key -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) { HopMyDayBriefing(onOpenPage) }
        "my_profile" -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { HopMyProfilePane() }
        else -> HopLedgerKind.fromViewKey(key)?.let { HopLedgerPane(vm, it) } ?: NoPane(HopDrawerDest.fromKey(key)?.label ?: key)
    }
}

// ───────────────────────── Admin / Founder shell ─────────────────────────

/** Refreshes the feedback badge for the admin context. */
private class AdminBadgeRefresh10(
    private val feedback: HopFeedback,
    private val adminContext: Context,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Scope argument is unused; the badge refresh always uses the stored admin context.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        feedback.refreshBadge(adminContext)
    }
}

private class AdminDrawerClose9a(
    private val drawerState: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the drawer finishes closing; the scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}

private class AdminDrawerClose9b(
    private val drawerState: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the drawer finishes closing; the scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}

private class AdminDrawerClose9c(
    private val drawerState: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the drawer finishes closing; the scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}

private class AdminDrawerOpen10(
    private val drawerState: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the drawer finishes opening; the scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.open()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AdminShell(vm: AuthViewModel, session: UserSession, onSwitchShell: (() -> Unit)?, onSignOut: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val tabState = remember { mutableStateOf(0) }
    var tab by tabState
    val confirmSignOut = remember { mutableStateOf(false) }
    LaunchedEffect(Unit, block = AdminBadgeRefresh10(HopFeedback, ctx))
    // A tapped grievance notification opens the founder's grievance desk.
    LaunchedEffect(HopFeedback.openGrievances.value, HopFeedback.isCare.value, block = AdminGrievanceTab(HopFeedback, tabState))
    BackHandler(enabled = drawerState.isOpen) { scope.launch { closeDrawer(drawerState) } }
    BackHandler(enabled = !drawerState.isOpen && tab != 0) { tab = 0 }

    val pages = listOf<Triple<String, ImageVector, suspend (CoroutineScope) -> Unit>>(
        Triple("Home", Icons.Default.Dashboard, AdminDrawerClose9a(drawerState)),
        Triple("Team & access", Icons.Default.Groups, AdminDrawerClose9b(drawerState)),
        Triple("Plans & billing", Icons.Default.Payments, AdminDrawerClose9c(drawerState)),
        Triple("Plan & team", Icons.Default.WorkspacePremium, AdminDrawerClose9c(drawerState)),
    ) + if (HopFeedback.isCare.value) listOf(Triple("Grievances", Icons.Default.HelpOutline, AdminDrawerClose9c(drawerState))) else emptyList()
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 12.dp)) {
                    Text(session.greetingName(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp))
                    pages.forEachIndexed { index, (label, icon, close) ->
                        NavigationDrawerItem(
                            label = { Text(label) },
                            icon = { Icon(icon, contentDescription = null) },
                            selected = tab == index,
                            onClick = { tab = index; scope.launch(block = close) },
                            modifier = Modifier.padding(horizontal = 12.dp),
                        )
                    }
                    NavigationDrawerItem(
                        label = { Text("Plan & activation code") },
                        icon = { Icon(Icons.Default.WorkspacePremium, contentDescription = null) },
                        selected = false,
                        onClick = { PlanUi.openPanel(); scope.launch { closeDrawer(drawerState) } },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    onSwitchShell?.let { switch ->
                        NavigationDrawerItem(
                            label = { Text("Switch workspace view") },
                            icon = { Icon(Icons.Default.SwapHoriz, contentDescription = null) },
                            selected = false,
                            onClick = switch,
                            modifier = Modifier.padding(horizontal = 12.dp),
                        )
                    }
                    NavigationDrawerItem(
                        label = { Text("Sign out") },
                        icon = { Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null) },
                        selected = false,
                        onClick = { confirmSignOut.value = true; scope.launch { closeDrawer(drawerState) } },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
            }
        },
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(pages[tab].first) },
                    navigationIcon = {
                        IconButton(onClick = { scope.launch(block = AdminDrawerOpen10(drawerState)) }) {
                            BadgedBox(badge = { if (HopFeedback.badge.value > 0) Badge { Text("${HopFeedback.badge.value}") } }) {
                                Icon(Icons.Default.Menu, contentDescription = "Menu")
                            }
                        }
                    },
                )
            },
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                when (tab) {
                    0 -> AdminHomePane(session)
                    1 -> AdminTeamAccessPane()
                    2 -> BillingPlansPane(viewModel = vm)
                    4 -> HopGrievanceDesk()
                    else -> PlanTeamDesk()
                }
            }
        }
    }
    SignOutConfirm(confirmSignOut, onSignOut)
}
