package com.talterel.nexora20.ui.viewmodels

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.talterel.nexora20.data.local.GDriveFileCache
import com.talterel.nexora20.data.local.OfflineSnapshotCache
import com.talterel.nexora20.data.local.PartyMasterCache
import com.talterel.nexora20.data.local.TokenManager
import com.talterel.nexora20.data.model.AskNexoraTurn
import com.talterel.nexora20.data.model.AutoMatchLogEntry
import com.talterel.nexora20.data.model.CiDistributorOverview
import com.talterel.nexora20.data.model.CompanyProfileData
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.FilledOrderDetailResponse
import com.talterel.nexora20.data.model.GlobalSearchResults
import com.talterel.nexora20.data.model.HoPSnapshot
import com.talterel.nexora20.data.model.HopBalanceSheet
import com.talterel.nexora20.data.model.HopBankAccountsPayload
import com.talterel.nexora20.data.model.HopBooksReportMeta
import com.talterel.nexora20.data.model.HopCheque
import com.talterel.nexora20.data.model.HopCommissionInvoice
import com.talterel.nexora20.data.model.HopComplaint
import com.talterel.nexora20.data.model.HopDispatch
import com.talterel.nexora20.data.model.HopGstHsnReport
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.data.model.HopNamedMaster
import com.talterel.nexora20.data.model.HopOverdueBillsData
import com.talterel.nexora20.data.model.HopProduct
import com.talterel.nexora20.data.model.HopProfitLoss
import com.talterel.nexora20.data.model.HopReorderData
import com.talterel.nexora20.data.model.HopReportBundle
import com.talterel.nexora20.data.model.HopReportCustomer
import com.talterel.nexora20.data.model.HopSample
import com.talterel.nexora20.data.model.HopTrialBalance
import com.talterel.nexora20.data.model.OrderLifecycleDetail
import com.talterel.nexora20.data.model.OrderLifecycleListItem
import com.talterel.nexora20.data.model.PjpImportConflict
import com.talterel.nexora20.data.model.SaleInvoice
import com.talterel.nexora20.data.model.SalesOrder
import com.talterel.nexora20.data.model.SoReplaceConfirmPrompt
import com.talterel.nexora20.data.model.SoSplitOrAdditionalPrompt
import com.talterel.nexora20.data.model.UserProfileData
import com.talterel.nexora20.data.model.UserSession
import com.talterel.nexora20.data.model.WorkspaceUserData
import com.talterel.nexora20.data.model.WorkspaceUserStats
import com.talterel.nexora20.data.repository.AuthRepository
import com.talterel.nexora20.ui.hop.ClaudeNotes
import com.talterel.nexora20.ui.viewmodels.core.NexoraAuthCoordinator
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps

import kotlinx.coroutines.flow.StateFlow

/**
 * Facade ViewModel: builds the feature sub-ViewModels, wires them into [NexoraViewModelDeps]
 * and forwards every public member to its owner.
 */
class AuthViewModel(
    repository: AuthRepository,
    tokenManager: TokenManager,
    partyMasterCache: PartyMasterCache,
    gdriveFileCache: GDriveFileCache,
    offlineCache: OfflineSnapshotCache,
    appContext: Context,
) : ViewModel(), NexoraAuthCoordinator {

    /**
     * All sub-ViewModels share one deps object and this ViewModel's viewModelScope. Work they
     * launch in that scope is cancelled when this facade is cleared.
     */
    private val deps = NexoraViewModelDeps(
        repository = repository,
        tokenManager = tokenManager,
        partyMasterCache = partyMasterCache,
        gdriveFileCache = gdriveFileCache,
        offlineCache = offlineCache,
        appContext = appContext,
        viewModelScope = viewModelScope,
    )

    /**
     * Every feature ViewModel gets the same deps instance. They reach each other through it, not
     * through direct references.
     */
    internal val session = AuthSessionViewModel(deps)
    internal val hop = HopViewModel(deps)
    internal val orderDesk = OrderDeskViewModel(deps)
    internal val bd = BdOperationsViewModel(deps)
    internal val cloud = CloudSettingsViewModel(deps)
    internal val team = TeamViewModel(deps)

    /**
     * Kotlin runs property initializers and init blocks in source order, so all six feature
     * ViewModels exist before this block runs. Until it finishes, though, the deps back-references
     * are unset, so a feature ViewModel's constructor must not reach other features through deps.
     */
    init {
        // The coordinator is assigned first so the login and logout callbacks can reach this
        // facade once any feature starts work.
        deps.coordinator = this
        deps.session = session
        deps.hop = hop
        deps.orderDesk = orderDesk
        deps.bd = bd
        deps.cloud = cloud
        // Collect session invalidations from the token manager for the lifetime of this ViewModel.
        deps.launchAfterReady {
            // This collection never completes on its own. It lives as long as the scope behind
            // launchAfterReady and is cancelled only with that scope.
            deps.tokenManager.sessionInvalidated.collect(::onTeamInvalidatedCollectedGlobally)
        }
    }

    /**
     * A fresh login passes showWakeUi = true so the first dashboard or My Day load can show the
     * wake UI.
     */
    override fun onLoginSuccess(sessionModel: UserSession, token: String) =
        warmSessionData(sessionModel, token, showWakeUi = true)

    /**
     * A warm boot reuses the stored session and warms the same data quietly, without the wake UI.
     */
    override fun onWarmBootPreload(sessionModel: UserSession, token: String) =
        warmSessionData(sessionModel, token, showWakeUi = false)

    // Shared warm-up for login success and warm boot; only a fresh login shows the wake UI.
    private fun warmSessionData(sessionModel: UserSession, token: String, showWakeUi: Boolean) {
        // The branches are exclusive. A user flagged as both HoP and BD gets only the HoP preload,
        // and a user with neither flag gets nothing here.
        when {
            sessionModel.isHopUser -> {
                // Only the dashboard load and fetchMyDay honour showWakeUi. The BD prefetches
                // below never show the wake UI.
                hop.preloadHopDashboard(showWakeUi = showWakeUi)
            }
            sessionModel.isBdUser -> {
                bd.fetchMyDay(token, showWakeUi = showWakeUi)
                // Prefetch the party master, product list, Drive files and DSR dropdown lists.
                bd.syncPartyMasterIfNeeded(force = true)
                // BD users load articles through the HoP ViewModel, so a BD login also touches HoP
                // state.
                hop.fetchArticles()
                // For BD users the Drive file list is loaded up front, not when a screen first
                // needs it.
                cloud.ensureGdriveFilesLoaded()
                bd.fetchDsrCompetitorBrands()
                bd.fetchDsrMainCategories()
                bd.fetchDsrLowStockReasons()
                bd.fetchDsrVisitIssues()
                bd.fetchDsrPlacementCategories()
            }
        }
        // A workspace owner who is not a HoP user still gets the HoP dashboard, silently and
        // without the wake UI. The !isHopUser check stops a HoP user's dashboard from being
        // preloaded twice. An owner whose workspaceId is null is skipped.
        if (sessionModel.isWorkspaceOwner && sessionModel.workspaceId != null && !sessionModel.isHopUser) {
            hop.preloadHopDashboard(showWakeUi = false)
        }
    }

    override fun requestLogout() {
        // The founder flag lives in ClaudeNotes, outside every feature ViewModel, so
        // clearAllFeatureState does not reset it. It is cleared here before logout so it does not
        // carry into the next session.
        ClaudeNotes.founder.value = false
        session.logout()
    }

    // Resets every feature ViewModel's state on logout.
    override fun clearAllFeatureState(epoch: Int) {
        hop.clearOnLogout()
        orderDesk.clearOnLogout()
        bd.clearOnLogout()
        cloud.clearOnLogout()
        team.clearOnLogout()
        // The wake UI is cleared after every feature has reset, so no overlay from the old session
        // stays on screen.
        deps.clearWakeUi()
    }

    /**
     * These are getters, not stored fields. Each access reads the owner's property, and the owner
     * alone writes the state. To move a flow to another feature ViewModel, change only the
     * right-hand side here.
     */
    val authState: StateFlow<AuthState> get() = session.authState
    val isMyDayLoading: StateFlow<Boolean> get() = bd.isMyDayLoading
    val isPersonalTodosLoading: StateFlow<Boolean> get() = bd.isPersonalTodosLoading
    val isPjpLoading: StateFlow<Boolean> get() = bd.isPjpLoading
    val isPjpWeekLoading: StateFlow<Boolean> get() = bd.isPjpWeekLoading
    val isPjpImporting: StateFlow<Boolean> get() = bd.isPjpImporting
    val pjpImportConflict: StateFlow<PjpImportConflict?> get() = bd.pjpImportConflict
    /**
     * The pair is null when no PJP import conflict run is in progress.
     */
    val pjpImportConflictProgress: StateFlow<Pair<Int, Int>?> get() = bd.pjpImportConflictProgress
    val isParty360Loading: StateFlow<Boolean> get() = bd.isParty360Loading
    val soReplaceConfirmPrompt: StateFlow<SoReplaceConfirmPrompt?> get() = orderDesk.soReplaceConfirmPrompt
    val soSplitOrAdditionalPrompt: StateFlow<SoSplitOrAdditionalPrompt?> get() = orderDesk.soSplitOrAdditionalPrompt
    val isFilledOrdersLoading: StateFlow<Boolean> get() = orderDesk.isFilledOrdersLoading
    val filledOrderDetail: StateFlow<FilledOrderDetailResponse?> get() = orderDesk.filledOrderDetail
    val isFilledOrderDetailLoading: StateFlow<Boolean> get() = orderDesk.isFilledOrderDetailLoading
    val filledOrderDetailError: StateFlow<String?> get() = orderDesk.filledOrderDetailError
    val orderLifecycleList: StateFlow<List<OrderLifecycleListItem>> get() = orderDesk.orderLifecycleList
    val isOrderLifecycleLoading: StateFlow<Boolean> get() = orderDesk.isOrderLifecycleLoading
    val orderLifecycleError: StateFlow<String?> get() = orderDesk.orderLifecycleError
    val autoMatchNeedsAttention: StateFlow<List<AutoMatchLogEntry>> get() = orderDesk.autoMatchNeedsAttention
    val isDistributorZoneLoading: StateFlow<Boolean> get() = bd.isDistributorZoneLoading
    val isDistributorPaymentStatusLoading: StateFlow<Boolean> get() = bd.isDistributorPaymentStatusLoading
    val isDistributorPaymentSaving: StateFlow<Boolean> get() = bd.isDistributorPaymentSaving
    val isDistributorSecondarySalesLoading: StateFlow<Boolean> get() = bd.isDistributorSecondarySalesLoading
    val isDistributorSecondarySalesSaving: StateFlow<Boolean> get() = bd.isDistributorSecondarySalesSaving
    val isGrievancesLoading: StateFlow<Boolean> get() = bd.isGrievancesLoading
    val isGrievanceSaving: StateFlow<Boolean> get() = bd.isGrievanceSaving
    val isSoaGenerating: StateFlow<Boolean> get() = bd.isSoaGenerating
    val isSoaDownloading: StateFlow<Boolean> get() = bd.isSoaDownloading
    /**
     * This exposes the session's flag for when warm-boot preloading has finished. The facade only
     * forwards it.
     */
    val bootWarmReady: StateFlow<Boolean> get() = session.bootWarmReady
    val userProfile: StateFlow<UserProfileData?> get() = hop.userProfile
    val isProfileLoading: StateFlow<Boolean> get() = hop.isProfileLoading
    val isProfileSaving: StateFlow<Boolean> get() = hop.isProfileSaving
    val profileError: StateFlow<String?> get() = hop.profileError
    val isCompanyLoading: StateFlow<Boolean> get() = hop.isCompanyLoading
    val isOrderDetailLoading: StateFlow<Boolean> get() = hop.isOrderDetailLoading
    val orderDetailError: StateFlow<String?> get() = hop.orderDetailError
    val isCiDistributorOverviewLoading: StateFlow<Boolean> get() = hop.isCiDistributorOverviewLoading
    /**
     * The order PDF flag belongs to orderDesk, while the neighbouring order-detail flags belong to
     * hop.
     */
    val isOrderPdfLoading: StateFlow<Boolean> get() = orderDesk.isOrderPdfLoading
    val isHopLedgerLoading: StateFlow<Boolean> get() = hop.isHopLedgerLoading
    val isHopModuleLoading: StateFlow<Boolean> get() = hop.isHopModuleLoading
    val isPartyLedgerLoading: StateFlow<Boolean> get() = hop.isPartyLedgerLoading
    val isDocPreviewLoading: StateFlow<Boolean> get() = hop.isDocPreviewLoading
    val isDistributorsLoading: StateFlow<Boolean> get() = bd.isDistributorsLoading
    val rememberedUsernames: StateFlow<List<String>> get() = session.rememberedUsernames
    val lastUsername: StateFlow<String> get() = session.lastUsername
    val userSession: StateFlow<UserSession?> get() = session.userSession
    val currentTheme: StateFlow<String> get() = session.currentTheme
    val bdDrawerOrder: StateFlow<List<String>> get() = session.bdDrawerOrder
    val reminderSetupDone: StateFlow<Boolean> get() = session.reminderSetupDone
    val quickHandleYFraction: StateFlow<Float> get() = session.quickHandleYFraction
    val bootVolumePercent: StateFlow<Int> get() = session.bootVolumePercent
    val interfaceLanguage: StateFlow<String> get() = session.interfaceLanguage
    val helpLanguage: StateFlow<String> get() = session.helpLanguage
    val workspaceUsers: StateFlow<List<WorkspaceUserData>> get() = session.workspaceUsers
    val workspaceUserStats: StateFlow<WorkspaceUserStats> get() = session.workspaceUserStats
    val workspaceUsersTotal: StateFlow<Int> get() = session.workspaceUsersTotal
    val workspaceUsersSearch: StateFlow<String> get() = session.workspaceUsersSearch
    val workspaceUsersRoleFilter: StateFlow<String?> get() = session.workspaceUsersRoleFilter
    val isWorkspaceUsersLoading: StateFlow<Boolean> get() = session.isWorkspaceUsersLoading
    val isWorkspaceUsersLoadingMore: StateFlow<Boolean> get() = session.isWorkspaceUsersLoadingMore
    val forgotPasswordState: StateFlow<ForgotPasswordState?> get() = session.forgotPasswordState
    val recoveryPinHasBeenSet: StateFlow<Boolean> get() = session.recoveryPinHasBeenSet
    val hasSecretQuestion: StateFlow<Boolean> get() = session.hasSecretQuestion
    val secretQuestions: StateFlow<List<String>> get() = session.secretQuestions
    val deleteAccountState: StateFlow<DeleteAccountState?> get() = session.deleteAccountState
    val snapshot: StateFlow<HoPSnapshot?> get() = hop.snapshot
    val isSnapshotLoading: StateFlow<Boolean> get() = hop.isSnapshotLoading
    val snapshotError: StateFlow<String?> get() = hop.snapshotError
    val companyProfile: StateFlow<CompanyProfileData?> get() = hop.companyProfile
    val globalSearchQuery: StateFlow<String> get() = hop.globalSearchQuery
    val globalSearchResults: StateFlow<GlobalSearchResults?> get() = hop.globalSearchResults
    val isGlobalSearching: StateFlow<Boolean> get() = hop.isGlobalSearching
    val globalSearchError: StateFlow<String?> get() = hop.globalSearchError
    val askNexoraTurns: StateFlow<List<AskNexoraTurn>> get() = hop.askNexoraTurns
    val isAskNexoraLoading: StateFlow<Boolean> get() = hop.isAskNexoraLoading
    /**
     * The troubleshoot loading flag comes from the cloud ViewModel, while the other Ask Nexora
     * state comes from hop. Both must be watched to cover every Ask Nexora request.
     */
    val isAskNexoraTroubleshootLoading: StateFlow<Boolean> get() = cloud.isAskNexoraTroubleshootLoading
    val askNexoraError: StateFlow<String?> get() = hop.askNexoraError
    val orderDetail: StateFlow<OrderLifecycleDetail?> get() = hop.orderDetail
    val ciDistributorOverview: StateFlow<CiDistributorOverview?> get() = hop.ciDistributorOverview
    val ciDistributorOverviewError: StateFlow<String?> get() = hop.ciDistributorOverviewError
    val customers: StateFlow<List<Customer>> get() = hop.customers
    val invoices: StateFlow<List<SaleInvoice>> get() = hop.invoices
    val orders: StateFlow<List<SalesOrder>> get() = hop.orders
    val isHopCustomersLoading: StateFlow<Boolean> get() = hop.isHopCustomersLoading
    val isHopInvoicesLoading: StateFlow<Boolean> get() = hop.isHopInvoicesLoading
    val isHopOrdersLoading: StateFlow<Boolean> get() = hop.isHopOrdersLoading
    val hopCustomersError: StateFlow<String?> get() = hop.hopCustomersError
    val hopInvoicesError: StateFlow<String?> get() = hop.hopInvoicesError
    val hopOrdersError: StateFlow<String?> get() = hop.hopOrdersError
    val hopLedgerRows: StateFlow<List<SaleInvoice>> get() = hop.hopLedgerRows
    val hopLedgerError: StateFlow<String?> get() = hop.hopLedgerError
    val hopLedgerKind: StateFlow<HopLedgerKind> get() = hop.hopLedgerKind
    val hopProducts: StateFlow<List<HopProduct>> get() = hop.hopProducts
    val hopBankAccounts: StateFlow<HopBankAccountsPayload?> get() = hop.hopBankAccounts
    val hopCheques: StateFlow<List<HopCheque>> get() = hop.hopCheques
    val hopBooksCatalog: StateFlow<List<HopBooksReportMeta>> get() = hop.hopBooksCatalog
    val hopOverdueBills: StateFlow<HopOverdueBillsData?> get() = hop.hopOverdueBills
    val hopStockReorder: StateFlow<HopReorderData?> get() = hop.hopStockReorder
    val hopItemCategories: StateFlow<List<HopNamedMaster>> get() = hop.hopItemCategories
    val hopUnits: StateFlow<List<HopNamedMaster>> get() = hop.hopUnits
    val hopStock: StateFlow<List<HopProduct>> get() = hop.hopStock
    val hopGstHsn: StateFlow<HopGstHsnReport?> get() = hop.hopGstHsn
    val hopTrialBalance: StateFlow<HopTrialBalance?> get() = hop.hopTrialBalance
    val hopProfitLoss: StateFlow<HopProfitLoss?> get() = hop.hopProfitLoss
    val hopBalanceSheet: StateFlow<HopBalanceSheet?> get() = hop.hopBalanceSheet
    val hopSamples: StateFlow<List<HopSample>> get() = hop.hopSamples
    val hopDispatches: StateFlow<List<HopDispatch>> get() = hop.hopDispatches
    val hopComplaints: StateFlow<List<HopComplaint>> get() = hop.hopComplaints
    val hopCommissionInvoices: StateFlow<List<HopCommissionInvoice>> get() = hop.hopCommissionInvoices
    val hopVendors: StateFlow<List<Customer>> get() = hop.hopVendors
    val hopReport: StateFlow<HopReportBundle> get() = hop.hopReport
    val hopCustomerDash: StateFlow<List<HopReportCustomer>> get() = hop.hopCustomerDash
}
