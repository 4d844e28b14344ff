package com.talterel.nexora20.ui.viewmodels

import android.content.Context
import com.google.gson.Gson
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
import android.app.Application
import android.net.Uri
import com.talterel.nexora20.data.model.AmUploadPrompt
import com.talterel.nexora20.data.model.ApproachDistributor
import com.talterel.nexora20.data.model.ArticleMaster
import com.talterel.nexora20.data.model.ArticlePriceHistoryEntry
import com.talterel.nexora20.data.model.ArticleSeasonSnapshot
import com.talterel.nexora20.data.model.AskNexoraTroubleshootEntry
import com.talterel.nexora20.data.model.BdMyDayState
import com.talterel.nexora20.data.model.CallListBatch
import com.talterel.nexora20.data.model.CallListRow
import com.talterel.nexora20.data.model.DailyCallArchiveDayData
import com.talterel.nexora20.data.model.DailyCallArchiveTree
import com.talterel.nexora20.data.model.DailyCallQuestion
import com.talterel.nexora20.data.model.DailyRetailerCallItem
import com.talterel.nexora20.data.model.DistributorGrievance
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.data.model.DistributorPaymentStatusItem
import com.talterel.nexora20.data.model.DistributorSecondarySalesItem
import com.talterel.nexora20.data.model.DistributorZoneData
import com.talterel.nexora20.data.model.DocPreview
import com.talterel.nexora20.data.model.DsrMarketVisit
import com.talterel.nexora20.data.model.DsrPartyMatchCandidate
import com.talterel.nexora20.data.model.DsrReportYearFolder
import com.talterel.nexora20.data.model.FilledOrderSummary
import com.talterel.nexora20.data.model.FoUploadPrompt
import com.talterel.nexora20.data.model.GrievanceDistributorOption
import com.talterel.nexora20.data.model.HopFabricBank
import com.talterel.nexora20.data.model.HopFirmProfile
import com.talterel.nexora20.data.model.HopRateCompareData
import com.talterel.nexora20.data.model.MarketVisitFormDraft
import com.talterel.nexora20.data.model.NoSheetPrompt
import com.talterel.nexora20.data.model.OrderMatchMultiSoConflict
import com.talterel.nexora20.data.model.OrderMatchRunDetail
import com.talterel.nexora20.data.model.OrderMatchRunSummary
import com.talterel.nexora20.data.model.Party360Data
import com.talterel.nexora20.data.model.PartyTransaction
import com.talterel.nexora20.data.model.PaymentCollectionResponse
import com.talterel.nexora20.data.model.PersonalTodo
import com.talterel.nexora20.data.model.PersonalTodoSummary
import com.talterel.nexora20.data.model.PjpMonthData
import com.talterel.nexora20.data.model.PjpWeekData
import com.talterel.nexora20.data.model.SoDirectAmConfirmPrompt
import com.talterel.nexora20.data.model.SoPackAnalyzeData
import com.talterel.nexora20.data.model.SoPackFoPickPrompt
import com.talterel.nexora20.data.model.StatementOfAccountData
import com.talterel.nexora20.data.model.TaBreakupData
import com.talterel.nexora20.data.model.TaDistributorTargetsData
import com.talterel.nexora20.data.model.TaMonthlyData
import com.talterel.nexora20.data.model.TaOthersLinesData
import com.talterel.nexora20.data.model.VisitingCardFields
import com.talterel.nexora20.data.model.VyaparImportApplyData
import com.talterel.nexora20.data.model.VyaparImportPreviewData
import kotlinx.coroutines.flow.first
import com.talterel.nexora20.ui.screens.PendingSoDistributorBucket
import com.talterel.nexora20.util.VisitingCardScanStage
import java.io.File
import kotlinx.coroutines.launch
import com.talterel.nexora20.data.model.HopGstinLookup
import com.talterel.nexora20.data.model.HopPartyDupMatch
import com.talterel.nexora20.data.model.HopPartySaveRequest
import com.talterel.nexora20.data.model.HopPartySaveResult
import com.talterel.nexora20.data.model.ArticleMasterManualCreateRequest
import com.talterel.nexora20.data.model.HopBankEntry
import com.talterel.nexora20.data.model.HopBankEntryRequest
import com.talterel.nexora20.data.model.HopCreateBankAccountRequest
import com.talterel.nexora20.data.model.HopCreateComplaintRequest
import com.talterel.nexora20.data.model.HopCreateDispatchRequest
import com.talterel.nexora20.data.model.HopCreateOrderRequest
import com.talterel.nexora20.data.model.HopCreateProductRequest
import com.talterel.nexora20.data.model.HopCreateSampleRequest
import com.talterel.nexora20.data.model.HopGstr1Report
import com.talterel.nexora20.data.model.HopStockJournalRequest
import java.io.IOException
import com.talterel.nexora20.data.model.TaManualCategoryCatalogItem
import com.talterel.nexora20.data.model.CreateDistributorRequest
import com.talterel.nexora20.data.model.DsrDraftResolveRequest
import com.talterel.nexora20.data.model.DsrMarketVisitRequest
import com.talterel.nexora20.data.model.PersonalTodoRequest
import com.talterel.nexora20.data.model.PjpDayRequest
import okhttp3.MultipartBody
import com.talterel.nexora20.data.model.BillingConfigStatus
import com.talterel.nexora20.data.model.BillingProduct
import com.talterel.nexora20.data.model.DailyRetailerQa
import com.talterel.nexora20.data.model.HopCreateDocumentRequest
import com.talterel.nexora20.data.model.StorageIndexedFile
import com.talterel.nexora20.data.model.TeamDutyLocationRequest
import com.talterel.nexora20.data.model.TeamDutyStatus
import com.talterel.nexora20.data.model.TeamLiveMember
/* Left out of the build with the forwarders below that use them: types that exist nowhere.
import com.talterel.nexora20.data.model.BdParty360CreateData
import com.talterel.nexora20.data.model.DsrVisitCreateData
import com.talterel.nexora20.data.model.NexoraSuccessResponse
import com.talterel.nexora20.data.model.PartyMasterImportResult
*/


/**
 * Facade ViewModel: builds the feature sub-ViewModels, wires them into [NexoraViewModelDeps]
 * and forwards every public member to its owner.
 *
 * Nexora 2.0 — root ViewModel.
 *
 * Exposes the state of its feature modules ([NexoraAuthCoordinator]):
 *   - [HopViewModel]             — customers, documents, ledger, articles, Vyapar import
 *   - [OrderDeskViewModel]       — SO packs / filled orders, order match, payment collection
 *   - [BdOperationsViewModel]    — My Day, targets, todos, PJP, Party 360, DSR, grievances, call lists
 *   - [CloudSettingsViewModel]   — Google Drive backup, troubleshooting
 *
 * Forwards order desk and BD operations requests to the matching view models.
 *
 * Thin facade over [BdOperationsViewModel] for call sites that already depend on [AuthViewModel].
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
    internal val deps = NexoraViewModelDeps(
        repository = repository,
        tokenManager = tokenManager,
        partyMasterCache = partyMasterCache,
        gdriveFileCache = gdriveFileCache,
        offlineCache = offlineCache,
        appContext = appContext,
        scope = viewModelScope,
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
            deps.tokenManager.sessionInvalidated.collect(SessionExpiredCollector(this@AuthViewModel))
        }
    }

    /**
     * A fresh login passes showWakeUi = true so the first dashboard or My Day load can show the
     * wake UI.
     */
    override fun onLoginSuccess(sessionModel: UserSession, token: String?) =
        warmSessionData(sessionModel, token, showWakeUi = true)

    /**
     * A warm boot reuses the stored session and warms the same data quietly, without the wake UI.
     */
    override fun onWarmBootPreload(sessionModel: UserSession?, token: String?) {
        warmSessionData(sessionModel ?: return, token, showWakeUi = false)
    }

    // Shared warm-up for login success and warm boot; only a fresh login shows the wake UI.
    private fun warmSessionData(sessionModel: UserSession, token: String?, showWakeUi: Boolean) {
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
                bd.syncPartyMasterIfNeeded(forceCheck = true)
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
    val reminderSetupDone: StateFlow<Boolean?> get() = session.reminderSetupDone
    val quickHandleYFraction: StateFlow<Float> get() = session.quickHandleYFraction
    val bootVolumePercent: StateFlow<Int> get() = session.bootVolumePercent
    val interfaceLanguage: StateFlow<String> get() = session.interfaceLanguage
    val helpLanguage: StateFlow<String> get() = session.helpLanguage
    val workspaceUsers: StateFlow<List<WorkspaceUserData>> get() = session.workspaceUsers
    val workspaceUserStats: StateFlow<WorkspaceUserStats?> get() = session.workspaceUserStats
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
    val hopLedgerKind: StateFlow<HopLedgerKind?> get() = hop.hopLedgerKind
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
    val hopReport: StateFlow<HopReportBundle?> get() = hop.hopReport
    val hopCustomerDash: StateFlow<List<HopReportCustomer>> get() = hop.hopCustomerDash

    /**
     * The wipe is handed this coordinator so the module can reach shared members while it runs.
     */
    fun wipeAllHopModuleData() {
        hop.clearOnLogout()
        // The logout message is reset as soon as the module call returns, whatever the outcome of
        // the wipe itself.
        deps.clearSnackbar()
    }

    /**
     * Both multi-SO resolve variants take this coordinator, but dismissing the conflict does not.
     * Dismissal only changes order-desk state.
     */
    fun applyOrderMatchMultiSoResolveDistinct() =
        orderDesk.orderMatchMultiSoConflict.value?.let { c -> c.soNumbers.forEach { so -> orderDesk.deleteOrderMatchSo(c.runId, so) } }

    fun applyOrderMatchMultiSoResolveCombined() =
        orderDesk.orderMatchMultiSoConflict.value?.let { c -> orderDesk.deleteOrderMatchRun(c.runId, confirmAll = true) }

    fun dismissOrderMatchMultiSoConflict() = orderDesk.clearOrderMatchMultiSoConflict()

    /**
     * Every flow property below is a custom getter that forwards to a module on each read. Nothing
     * is cached in this class, so collectors always see the module's current property.
     */
    val hopRateCompare: StateFlow<HopRateCompareData?> get() = hop.hopRateCompare
    val hopFabricBank: StateFlow<HopFabricBank?> get() = hop.hopFabricBank
    val hopModuleError: StateFlow<String?> get() = hop.hopModuleError
    val isHopWipeBusy: StateFlow<Boolean> get() = hop.isHopWipeBusy

    val selectedCustomer: StateFlow<Customer?> get() = hop.selectedCustomer

    val isCustomerDetailLoading: StateFlow<Boolean> get() = hop.isCustomerDetailLoading

    val partyLedger: StateFlow<List<PartyTransaction>> get() = hop.partyLedger

    val partyLedgerError: StateFlow<String?> get() = hop.partyLedgerError

    fun clearPartyLedgerError() = hop.clearPartyLedgerError()

    fun clearCustomerDetail() = hop.clearSelectedCustomer()

    val docPreview: StateFlow<DocPreview?> get() = hop.docPreview

    val docPreviewError: StateFlow<String?> get() = hop.docPreviewError

    fun loadDocPreview(action: String, targetId: String) =
        hop.openDocPreview(targetId.toLongOrNull().takeIf { action != "source" }, targetId.toLongOrNull().takeIf { action == "source" })

    fun clearDocPreviewError() = hop.clearDocPreviewError()

    fun clearDocPreview() = hop.clearDocPreview()

    val articles: StateFlow<List<ArticleMaster>> get() = hop.articles
    val articlesCanEdit: StateFlow<Boolean> get() = hop.articlesCanEdit
    val isArticlesLoading: StateFlow<Boolean> get() = hop.isArticlesLoading
    val articlesError: StateFlow<String?> get() = hop.articlesError
    val selectedArticle: StateFlow<ArticleMaster?> get() = hop.selectedArticle
    val articlePriceHistory: StateFlow<List<ArticlePriceHistoryEntry>> get() = hop.articlePriceHistory
    val articleSeasonSnapshots: StateFlow<List<ArticleSeasonSnapshot>> get() = hop.articleSeasonSnapshots
    val isArticleDetailLoading: StateFlow<Boolean> get() = hop.isArticleDetailLoading
    val isAmUploading: StateFlow<Boolean> get() = hop.isAmUploading
    val isManualAmSaving: StateFlow<Boolean> get() = hop.isManualAmSaving
    val manualAmError: StateFlow<String?> get() = hop.manualAmError
    val amUploadPrompt: StateFlow<AmUploadPrompt?> get() = hop.amUploadPrompt
    val articleDetailError: StateFlow<String?> get() = hop.articleDetailError

    val vyaparImportPreview: StateFlow<VyaparImportPreviewData?> get() = hop.vyaparImportPreview
    val vyaparImportFileName: StateFlow<String?> get() = hop.vyaparImportFileName
    val isVyaparImportBusy: StateFlow<Boolean> get() = hop.isVyaparImportBusy
    val vyaparImportBusyMessage: StateFlow<String?> get() = hop.vyaparImportBusyMessage
    val vyaparImportApplyResult: StateFlow<VyaparImportApplyData?> get() = hop.vyaparImportApplyResult

    fun uploadAmPdf(context: Context, uri: Uri, updateExisting: Boolean) =
        readUriBytes(context, uri)?.let { hop.startArticleMasterUpload(it, uri.lastPathSegment ?: "article_master.pdf") }

    fun saveManualArticleMaster(body: Map<String, Any?>) =
        hop.createManualArticle(Gson().let { g -> g.fromJson(g.toJsonTree(body), ArticleMasterManualCreateRequest::class.java) }) {}

    fun dismissAmPrompt() = hop.cancelAmUpload()

    fun clearAmUploadPdfRaw() = hop.clearAmUploadSession()

    fun loadArticleDetail(masterId: Long) = hop.openArticleById(masterId)

    fun clearArticleDetailError() = hop.clearArticleDetailError()

    fun clearSelectedArticle() = hop.clearSelectedArticle()

    fun importVyaparReport(context: Context, uri: Uri) =
        readUriBytes(context, uri)?.let { hop.setVyaparImportFile(it, uri.lastPathSegment ?: "vyapar_report.xlsx"); hop.previewVyaparImport() }

    fun clearVyaparImportPreview() = hop.clearVyaparImportState()

    fun consumeVyaparImportApplyResultOnce() = hop.clearVyaparImportApplyResult()

    val hopFirmProfile: StateFlow<HopFirmProfile?> get() = hop.hopFirmProfile
    val isHopFirmProfileLoading: StateFlow<Boolean> get() = hop.isHopFirmProfileLoading

    val soPackAnalyze: StateFlow<SoPackAnalyzeData?> get() = orderDesk.soPackAnalyze

    val isSoPackUploading: StateFlow<Boolean> get() = orderDesk.isSoPackUploading

    val soPackError: StateFlow<String?> get() = orderDesk.soPackError

    val soPackBusyTitle: StateFlow<String> get() = orderDesk.soPackBusyTitle
    val soPackBusyTip: StateFlow<String> get() = orderDesk.soPackBusyTip
    val soPackBusyEyebrow: StateFlow<String> get() = orderDesk.soPackBusyEyebrow

    val soPackFoPickPrompt: StateFlow<SoPackFoPickPrompt?> get() = orderDesk.soPackFoPickPrompt
    val soDirectAmPrompt: StateFlow<SoDirectAmConfirmPrompt?> get() = orderDesk.soDirectAmPrompt
    val noSheetPrompt: StateFlow<NoSheetPrompt?> get() = orderDesk.noSheetPrompt

    val filledOrders: StateFlow<List<FilledOrderSummary>> get() = orderDesk.filledOrders

    val filledOrdersError: StateFlow<String?> get() = orderDesk.filledOrdersError
    val isFoUploading: StateFlow<Boolean> get() = orderDesk.isFoUploading
    val foUploadError: StateFlow<String?> get() = orderDesk.foUploadError
    val foUploadPrompt: StateFlow<FoUploadPrompt?> get() = orderDesk.foUploadPrompt

    val orderMatchRuns: StateFlow<List<OrderMatchRunSummary>> get() = orderDesk.orderMatchRuns
    val isOrderMatchLoading: StateFlow<Boolean> get() = orderDesk.isOrderMatchLoading
    val orderMatchError: StateFlow<String?> get() = orderDesk.orderMatchError
    val orderMatchDetail: StateFlow<OrderMatchRunDetail?> get() = orderDesk.orderMatchDetail
    val isOrderMatchDetailLoading: StateFlow<Boolean> get() = orderDesk.isOrderMatchDetailLoading
    val orderMatchDetailError: StateFlow<String?> get() = orderDesk.orderMatchDetailError

    internal val pendingSoBuckets: StateFlow<List<PendingSoDistributorBucket>> get() = orderDesk.pendingSoBuckets
    val isPendingSoLoading: StateFlow<Boolean> get() = orderDesk.isPendingSoLoading
    val pendingSoError: StateFlow<String?> get() = orderDesk.pendingSoError
    val orderMatchMultiSoConflict: StateFlow<OrderMatchMultiSoConflict?> get() = orderDesk.orderMatchMultiSoConflict
    val orderMatchFocusSo: StateFlow<String?> get() = orderDesk.orderMatchFocusSo

    fun refreshOrderDeskPendingSo() = orderDesk.refreshPendingSoRollup(force = true)

    fun refreshOrderMatchHistory() = orderDesk.fetchOrderMatchRuns(notifyOnSuccess = false)

    /**
     * Arguments are forwarded by position. newSoKey and matchExistingSoKey are both String, so
     * swapping them here or in the module would still compile and send each key in the other's
     * place.
     */
    fun uploadSoPackFile(
        uri: Uri,
        filename: String,
        raw: ByteArray,
        newSoKey: String,
        matchExistingSoKey: String,
        useTemplateAsAm: Boolean,
    ) = orderDesk.analyzeSoPack(raw, filename)

    fun dismissSoPackFoPick() = orderDesk.dismissSoPackFoPick()

    fun dismissSoDirectAmPrompt() = orderDesk.dismissSoDirectAmConfirm()

    fun dismissNoSheetPrompt() = orderDesk.dismissNoSheet()

    fun clearOrderMatchMultiSoConfirmHandoff() = orderDesk.clearOrderMatchMultiSoConflict()

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    /**
     * token, filename and rawBase64 are all String and forwarded by position, so their order must
     * match the module's parameter list exactly.
     */
    fun applyOrderMatchFoPendingSoPick(
        token: String,
        filename: String,
        rawBase64: String,
        pendingSoKeys: List<String>,
    ) = orderDesk.applyOrderMatchFoPendingSoPick(token, filename, rawBase64, pendingSoKeys, this)

    fun skipOrderMatchStageWithoutSoForNoSheet(token: String) = orderDesk.skipOrderMatchStageWithoutSoForNoSheet(token, this)
    */

    fun refreshFilledOrders() = orderDesk.fetchFilledOrders()

    fun uploadFoSheet(context: Context, uri: Uri) =
        readUriBytes(context, uri)?.let { orderDesk.startFilledOrderUpload(it, uri.lastPathSegment ?: "filled_order.xlsx") }

    fun dismissFoSoPickPrompt() = orderDesk.dismissSoPackFoPick()

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    /**
     * foToken, filename, rawBase64 and mergeTargetSoNo are all String and forwarded positionally;
     * reordering any of them would compile unnoticed.
     */
    fun applyFoSoPick(foToken: String, filename: String, rawBase64: String, mergeTargetSoNo: String) = orderDesk.applyFoSoPick(foToken, filename, rawBase64, mergeTargetSoNo, this)
    */

    val paymentCollection: StateFlow<PaymentCollectionResponse?> get() = orderDesk.paymentCollection
    val isPaymentCollectionLoading: StateFlow<Boolean> get() = orderDesk.isPaymentCollectionLoading
    val paymentCollectionError: StateFlow<String?> get() = orderDesk.paymentCollectionError
    val isPaymentCollectionSaving: StateFlow<Boolean> get() = orderDesk.isPaymentCollectionSaving

    /**
     * Payment-collection loads and edits all take this coordinator, including the plain refresh.
     */
    fun refreshPaymentCollection() = orderDesk.fetchPaymentCollection(force = true)

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun updatePaymentCollectionEntry(entryId: Long, field: String, value: String) = orderDesk.updatePaymentCollectionEntry(entryId, field, value, this)

    fun setPaymentCollectionAutoExplain(enabled: Boolean) = orderDesk.setPaymentCollectionAutoExplain(enabled, this)

    fun uploadPaymentCollectionFiles(files: List<Triple<String, String, String>>) =
        orderDesk.uploadPaymentCollectionFiles(files, this)

    fun updatePaymentCollectionProfile(autoExplainDefault: Boolean) =
        orderDesk.updatePaymentCollectionProfile(autoExplainDefault, this)

    fun downloadPaymentCollectionWhatsapp(entryId: Long, reminderDate: String, reason: String?) =
        orderDesk.downloadPaymentCollectionWhatsapp(entryId, reminderDate, reason, this)
    */

    val pendingOrderPdf: StateFlow<File?> get() = orderDesk.pendingOrderPdf
    val pendingOrderPdfTitle: StateFlow<String?> get() = orderDesk.pendingOrderPdfTitle
    fun clearPendingOrderPdf() = orderDesk.clearPendingOrderPdf()

    val isOrderDeskDeleting: StateFlow<Boolean> get() = orderDesk.isOrderDeskDeleting

    fun refreshOrderMatchRuns() = orderDesk.fetchOrderMatchRuns(notifyOnSuccess = false)

    fun loadOrderMatchDetail(matchId: Long) = orderDesk.openOrderMatchDetail(matchId, null)

    fun clearOrderMatchDetail() = orderDesk.clearOrderMatchDetail()

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun recalcLastOrderMatch() = orderDesk.recalcLastOrderMatch(this)

    /**
     * Unlike the other order-desk calls, this and the capacity-trend regeneration also receive
     * _message directly, alongside the coordinator.
     */
    fun recalcOrderMatchRun(matchId: Long) = orderDesk.recalcOrderMatchRun(matchId, _message, this)

    fun regenerateFoMatchCapacityTrendSnapshot() = orderDesk.regenerateFoMatchCapacityTrendSnapshot(_message, this)
    */

    val myDay: StateFlow<BdMyDayState?> get() = bd.myDay
    val myDayError: StateFlow<String?> get() = bd.myDayError
    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun clearMyDayError() = bd.clearMyDayError()
    */

    val taDistributorTargets: StateFlow<Map<Long, TaDistributorTargetsData?>> get() = bd.taDistributorTargets
    val taBreakupByYear: StateFlow<Map<Long, TaBreakupData?>> get() = bd.taBreakupByYear
    val taOthersLinesByYear: StateFlow<Map<Long, TaOthersLinesData?>> get() = bd.taOthersLinesByYear
    val taTargetsLoadingYearId: StateFlow<Long?> get() = bd.taTargetsLoadingYearId
    val isTaSaving: StateFlow<Boolean> get() = bd.isTaSaving

    /**
     * The Long key passed here is the one the targets map is indexed by, and
     * taTargetsLoadingYearId reports which key is in flight.
     */
    fun loadAchievementDistributorTargets(plFyId: Long, refresh: Boolean = false) = bd.loadTaDistributorTargets(plFyId, refresh)

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    /**
     * onDone receives only a Boolean, so callers learn success or failure but get no error text
     * through this call.
     */
    fun saveTaBreakup(year: Int, weights: Map<String, Double>, othersLines: List<Map<String, Any>>, onDone: (Boolean) -> Unit) = bd.saveTaBreakup(year, weights, othersLines, onDone, this)
    */

    val taMonthly: StateFlow<TaMonthlyData?> get() = bd.taMonthly
    val taMonthlyYearMonth: StateFlow<String?> get() = bd.taMonthlyYearMonth
    val isTaMonthlyLoading: StateFlow<Boolean> get() = bd.isTaMonthlyLoading

    fun refreshTaMonthly() = bd.loadTaMonthly(force = true)

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    /**
     * Unlike saveTaBreakup, these monthly edits report an optional String with the Boolean. They
     * also do not pass the coordinator.
     */
    fun editTaMonthlyTotal(yearMonth: String, totalInr: Double, depth: String, onDone: (Boolean, String?) -> Unit) = bd.editTaMonthlyTotal(yearMonth, totalInr, depth, onDone)

    fun editRetailerTargetRow(yearMonth: String, distributorId: Long, retailerId: Long, monthlyTargetInr: Double, onDone: (Boolean, String?) -> Unit) = bd.editRetailerTargetRow(yearMonth, distributorId, retailerId, monthlyTargetInr, onDone)

    fun clearTaSaveError() = bd.clearTaSaveError()
    */

    fun loadMyDay(refresh: Boolean = false) = bd.fetchMyDay()

    fun checkIn(token: String) = team.startDuty()

    fun checkOut(token: String) = team.endDuty()

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun submitDayWork(token: String, text: String) = bd.submitDayWork(token, text, this)

    fun clearDayWorkLog(token: String) = bd.clearDayWorkLog(token, this)

    fun submitTaReport(plFinancialYearId: Long, year: Int, finalUnit: String, notes: String, onDone: (Boolean) -> Unit) = bd.submitTaReport(plFinancialYearId, year, finalUnit, notes, onDone, this)
    */

    val personalTodos: StateFlow<List<PersonalTodo>> get() = bd.personalTodos
    val personalTodoSummary: StateFlow<PersonalTodoSummary?> get() = bd.personalTodoSummary
    val personalTodosError: StateFlow<String?> get() = bd.personalTodosError
    val personalTodoUndoId: StateFlow<Long?> get() = bd.personalTodoUndoId
    val personalTodosForReminders: StateFlow<List<PersonalTodo>> get() = bd.personalTodosForReminders

    fun loadPersonalTodos() = bd.fetchPersonalTodos()

    fun addPersonalTodo(text: String) = bd.quickAddPersonalTodo(text)

    fun restorePersonalTodo(id: Long) = bd.reopenPersonalTodo(id)

    fun togglePersonalTodoDone(id: Long) = bd.markPersonalTodoDone(id)

    fun deletePersonalTodo(id: Long) = bd.deletePersonalTodo(id)

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun clearPersonalTodoUndoHint() = bd.clearPersonalTodoUndoHint()
    */

    val pjpMonth: StateFlow<PjpMonthData?> get() = bd.pjpMonth
    val pjpError: StateFlow<String?> get() = bd.pjpError

    val pjpWeek: StateFlow<PjpWeekData?> get() = bd.pjpWeek
    val pjpWeekOffset: StateFlow<Int> get() = bd.pjpWeekOffset

    fun loadPjp(refresh: Boolean = false) = bd.fetchPjpMonth(null)

    fun nextPjpWeek() = bd.shiftPjpWeek(1)

    fun prevPjpWeek() = bd.shiftPjpWeek(-1)

    val party360: StateFlow<Party360Data?> get() = bd.party360
    val party360Error: StateFlow<String?> get() = bd.party360Error
    val party360FromCache: StateFlow<Boolean> get() = bd.party360FromCache

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun searchParty360(search: String, tier: String) = bd.searchParty360(search, tier, this)
    */

    val isVisitLogging: StateFlow<Boolean> get() = bd.isVisitLogging

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    /**
     * All seventeen values are forwarded by position. purpose, objective, areaVisited,
     * outcomeSummary and outcomeTags are adjacent Strings, and locationLat and locationLng are
     * adjacent Doubles. A swap in either list would compile and silently store fields in the wrong
     * slots.
     */
    fun logParty360Visit(
        token: String,
        partyId: Long,
        visitType: String,
        purpose: String,
        objective: String,
        areaVisited: String,
        outcomeSummary: String,
        outcomeTags: String,
        followUpNeeded: Boolean,
        followUpDate: String,
        locationLat: Double,
        locationLng: Double,
        locationAddress: String,
        geofenceValidated: Boolean,
        durationMinutes: Int,
        draftKey: String,
        photoJpeg: ByteArray?,
    ) = bd.logParty360Visit(
        token, partyId, visitType, purpose, objective, areaVisited, outcomeSummary, outcomeTags,
        followUpNeeded, followUpDate, locationLat, locationLng, locationAddress, geofenceValidated,
        durationMinutes, draftKey, photoJpeg, this,
    )
    */

    val isCreatingParty: StateFlow<Boolean> get() = bd.isCreatingParty
    val createPartyError: StateFlow<String?> get() = bd.createPartyError

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun createBdParty(body: Map<String, Any>, onDone: (BdParty360CreateData?) -> Unit) = bd.createBdParty(body, onDone)

    fun clearParty360Error() = bd.clearParty360Error()
    */

    val dsrVisits: StateFlow<List<DsrMarketVisit>> get() = bd.dsrVisits
    val isDsrLoading: StateFlow<Boolean> get() = bd.isDsrLoading
    val isDsrSaving: StateFlow<Boolean> get() = bd.isDsrSaving
    val isDsrExporting: StateFlow<Boolean> get() = bd.isDsrExporting
    val isDsrImporting: StateFlow<Boolean> get() = bd.isDsrImporting
    val dsrError: StateFlow<String?> get() = bd.dsrError
    val dsrExportBytes: StateFlow<Pair<String, ByteArray>?> get() = bd.dsrExportBytes

    /**
     * With no arguments, q is empty and reportScope is "daily".
     */
    fun loadDsrVisits(q: String = "", reportScope: String = "daily") = bd.fetchDsrVisits()

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun aiParseDsr(
        token: String,
        text: String,
        visitDate: String,
        onDone: (List<Map<String, Any?>>, String, List<String>) -> Unit,
    ) = bd.aiParseDsr(token, text, visitDate, onDone, this)

    /**
     * Single-visit creation does not pass the coordinator, while the bulk variant below does.
     */
    fun createDsrVisit(
        body: Map<String, Any>,
        photoJpeg: ByteArray?,
        onDone: (DsrVisitCreateData?) -> Unit,
    ) = bd.createDsrVisit(body, photoJpeg, onDone)

    /**
     * Each pair carries one visit body and its optional photo. onDone receives a list of created
     * results rather than one per call.
     */
    fun createDsrVisitsBulk(
        visits: List<Pair<Map<String, Any>, ByteArray?>>,
        onDone: (List<DsrVisitCreateData>) -> Unit,
    ) = bd.createDsrVisitsBulk(visits, onDone, this)

    fun prepareDsrExport(scope: String, year: Int? = null, month: Int? = null) = bd.prepareDsrExport(scope, year, month)

    /**
     * mode defaults to "V2". onDone receives null when the module produces no PDF bytes.
     */
    fun exportDsrVisitToPdf(visitId: Long, mode: String = "V2", onDone: (ByteArray?) -> Unit) = bd.exportDsrVisitToPdf(visitId, mode, onDone, this)

    fun clearDsrError() = bd.clearDsrError()
    */

    val partyMasterExportBytes: StateFlow<Pair<String, ByteArray>?> get() = bd.partyMasterExportBytes
    val isPartyMasterIoBusy: StateFlow<Boolean> get() = bd.isPartyMasterIoBusy

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun preparePartyMasterExport() = bd.preparePartyMasterExport()
    */

    fun clearPartyMasterExportBytes() = bd.clearPartyMasterExport()

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun importPartyMasterFromUri(
        context: Context,
        uri: Uri,
        onDone: (PartyMasterImportResult?) -> Unit,
    ) = bd.importPartyMasterFromUri(context, uri, onDone, this)
    */

    fun clearDsrExportBytes() = bd.clearDsrExport()

    val distributorZone: StateFlow<DistributorZoneData?> get() = bd.distributorZone
    val distributorZoneError: StateFlow<String?> get() = bd.distributorZoneError
    fun loadDistributorZone() = bd.fetchDistributorZone(null)

    val distributorPaymentStatus: StateFlow<List<DistributorPaymentStatusItem>> get() = bd.distributorPaymentStatus
    val distributorPaymentStatusError: StateFlow<String?> get() = bd.distributorPaymentStatusError
    fun loadDistributorPaymentStatus() = bd.fetchDistributorPaymentStatus()

    val distributorSecondarySales: StateFlow<List<DistributorSecondarySalesItem>> get() = bd.distributorSecondarySales
    val distributorSecondarySalesError: StateFlow<String?> get() = bd.distributorSecondarySalesError
    fun loadDistributorSecondarySales(month: String = "") = bd.fetchDistributorSecondarySales()

    val grievances: StateFlow<List<DistributorGrievance>> get() = bd.grievances
    val grievanceDistributors: StateFlow<List<GrievanceDistributorOption>> get() = bd.grievanceDistributors
    val grievanceOpenCount: StateFlow<Int> get() = bd.grievanceOpenCount
    val grievanceClosedCount: StateFlow<Int> get() = bd.grievanceClosedCount
    val grievanceError: StateFlow<String?> get() = bd.grievanceError
    fun loadGrievances(status: String = "") = bd.fetchGrievances()

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun updateGrievance(id: Long, body: Map<String, Any>, onDone: (NexoraSuccessResponse?) -> Unit) = bd.updateGrievance(id, body, onDone)
    */

    val soaExportBytes: StateFlow<Pair<String, ByteArray>?> get() = bd.soaExportBytes
    val soaError: StateFlow<String?> get() = bd.soaError
    val soaLastMeta: StateFlow<String?> get() = bd.soaLastMeta
    val soaStatement: StateFlow<StatementOfAccountData?> get() = bd.soaStatement
    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun loadSoa(customerId: Long, dateFrom: String = "", dateTo: String = "") = bd.loadSoa(customerId, dateFrom, dateTo)

    fun exportSoaPdf(customerId: Long) = bd.exportSoaPdf(customerId)
    */

    fun clearSoaExport() = bd.clearSoaExport()

    fun clearSoaData() = bd.clearSoaStatement()

    val dsrCompetitorBrands: StateFlow<List<String>> get() = bd.dsrCompetitorBrands
    val dsrMainCategories: StateFlow<List<String>> get() = bd.dsrMainCategories
    val dsrLowStockReasons: StateFlow<List<String>> get() = bd.dsrLowStockReasons
    val dsrVisitIssues: StateFlow<List<String>> get() = bd.dsrVisitIssues
    val dsrPlacementCategories: StateFlow<List<String>> get() = bd.dsrPlacementCategories
    val dsrDrafts: StateFlow<List<DsrMarketVisit>> get() = bd.dsrDrafts
    val dsrOpenDates: StateFlow<List<String>> get() = bd.dsrOpenDates
    val dsrWorkingDayClosed: StateFlow<String?> get() = bd.dsrWorkingDayClosed
    val dsrReportYears: StateFlow<List<DsrReportYearFolder>> get() = bd.dsrReportYears
    val dsrArchiveVisits: StateFlow<List<DsrMarketVisit>> get() = bd.dsrArchiveVisits
    val isDsrArchiveLoading: StateFlow<Boolean> get() = bd.isDsrArchiveLoading
    val dsrResolveCandidates: StateFlow<List<DsrPartyMatchCandidate>> get() = bd.dsrResolveCandidates
    fun loadDsrMasters() {
        bd.fetchDsrCompetitorBrands(); bd.fetchDsrMainCategories(); bd.fetchDsrLowStockReasons()
        bd.fetchDsrVisitIssues(); bd.fetchDsrPlacementCategories()
    }
    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun rememberDsrMasterValue(type: String, raw: String) = bd.rememberDsrMasterValue(type, raw, this)
    */
    fun loadDsrDrafts() = bd.fetchDsrDrafts()
    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun getOrCreateDsrDraft() = bd.getOrCreateDsrDraft()
    fun saveDsrDraftFields(draftId: Long, fields: Map<String, Any>) = bd.saveDsrDraftFields(draftId, fields)
    fun deleteDsrDraft(draftId: Long) = bd.deleteDsrDraft(draftId)
    */
    /**
     * Unlike most DSR actions, this calls the network service directly instead of forwarding to
     * bd.
     */
    fun bulkDeleteDsrVisits(ids: List<Long>) {
        viewModelScope.launch {
            // A missing token ends the coroutine silently, before session recovery is attempted.
            val token = peekAccessToken() ?: return@launch
            // A null result from recoverSession also ends the coroutine without a message.
            if (deps.tokenManager.userSession.first() == null) return@launch
            // Each id is deleted on its own, so one failure does not skip the rest. Failures are
            // counted and reported, and the DSR lists are loaded again afterwards.
            var failed = 0
            ids.forEach { id -> runCatching { check(deps.repository.deleteDsrMarketVisit(token, id).isSuccessful) }.onFailure { failed++ } }
            if (failed > 0) deps.showSnackbar("Could not delete $failed visit(s).")
            bd.fetchDsrVisits()
            bd.fetchDsrDrafts()
        }
    }
    fun loadDsrYears() = bd.fetchDsrReportTree()
    fun loadDsrArchive(year: String, month: String) =
        java.time.YearMonth.of(year.toInt(), month.toInt()).let { ym -> bd.fetchDsrArchiveVisits(ym.atDay(1).toString(), ym.atEndOfMonth().toString()) }
    /**
     * Uses the same token and session guards as bulkDeleteDsrVisits, for a single id. It also
     * gives the same handling of the outcome.
     */
    fun swipeDeleteDsrVisit(visitId: Long) {
        viewModelScope.launch {
            val token = peekAccessToken() ?: return@launch
            if (deps.tokenManager.userSession.first() == null) return@launch
            runCatching { check(deps.repository.deleteDsrMarketVisit(token, visitId).isSuccessful) { "Could not delete visit." } }
                .onFailure { deps.showSnackbar(it.message ?: "Could not delete visit.") }
            bd.fetchDsrVisits()
            bd.fetchDsrDrafts()
        }
    }
    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun lookupDsrVisitingCard(name: String, firmName: String) = bd.lookupDsrVisitingCard(name, firmName, this)
    */
    fun clearDsrVisitingCard() = bd.clearScannedCard()
    /**
     * This path checks the token before launching and does not call recoverSession. With no token,
     * no coroutine starts and the loading flag is never set.
     */
    fun resolveDsrImportParty(body: Map<String, Any?>) {
        val token = peekAccessToken() ?: return
        viewModelScope.launch {
            // updateProfileLoading brackets the request. Since runCatching absorbs failures, the
            // reset to false runs after both success and failure.
            hop._isProfileLoading.value = true
            // A null candidates list in the response is stored as an empty list.
            runCatching {
                deps.repository.dsrPartyMatch(token, body).let { r ->
                    check(r.isSuccessful) { "Could not resolve party." }
                    r.body()?.data
                }
            }
                .onSuccess { res -> bd._dsrResolveCandidates.value = res?.candidates.orEmpty() }
                .onFailure {
                    // Candidates are emptied on failure so an earlier match list is not left
                    // showing beside the error. The exception message is used when present,
                    // otherwise a fixed text.
                    bd._dsrResolveCandidates.value = emptyList()
                    deps.showSnackbar(it.message ?: "Could not resolve party.")
                }
            hop._isProfileLoading.value = false
        }
    }
    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    /**
     * Clearing goes through bd, the owner of the candidate flow that resolveDsrImportParty above
     * writes.
     */
    fun clearDsrResolveCandidates() = bd.clearDsrResolveCandidates()
    */

    val approachDistributors: StateFlow<List<ApproachDistributor>> get() = bd.approachDistributors
    val isApproachLoading: StateFlow<Boolean> get() = bd.isApproachLoading
    val isApproachSaving: StateFlow<Boolean> get() = bd.isApproachSaving
    val approachError: StateFlow<String?> get() = bd.approachError
    fun clearApproachError() = bd.clearApproachError()

    val callListBatches: StateFlow<List<CallListBatch>> get() = bd.callListBatches
    val callListActive: StateFlow<CallListBatch?> get() = bd.callListActive
    val callListRows: StateFlow<List<CallListRow>> get() = bd.callListRows
    val callListTotal: StateFlow<Int> get() = bd.callListTotal
    val isCallListLoading: StateFlow<Boolean> get() = bd.isCallListLoading
    val isCallListSaving: StateFlow<Boolean> get() = bd.isCallListSaving
    val callListError: StateFlow<String?> get() = bd.callListError
    fun clearCallListError() = bd.clearCallListError()

    val dailyRetailerQueue: StateFlow<List<DailyRetailerCallItem>> get() = bd.dailyRetailerQueue
    val dailyCallQuestions: StateFlow<List<DailyCallQuestion>> get() = bd.dailyCallQuestions
    val dailyQuestionRefs: StateFlow<List<String>> get() = bd.dailyQuestionRefs
    val dailyCallArchive: StateFlow<DailyCallArchiveTree?> get() = bd.dailyCallArchive
    val dailyCallArchiveDay: StateFlow<DailyCallArchiveDayData?> get() = bd.dailyCallArchiveDay

    val distributors: StateFlow<List<DistributorParty>> get() = bd.distributors
    val retailers: StateFlow<List<DistributorParty>> get() = bd.retailers
    val distributorsError: StateFlow<String?> get() = bd.distributorsError

    fun loadDailyRetailerQueue() = bd.fetchDailyRetailerQueue()

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun loadDailyCallQuestions(refresh: Boolean = false) = bd.loadDailyCallQuestions(refresh)
    */

    fun loadDailyCallArchive(refresh: Boolean = false) = bd.fetchDailyCallArchive()

    fun loadDailyCallArchiveDay(date: String, refresh: Boolean = false) = bd.fetchDailyCallArchiveDay(date)

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    /**
     * onDone takes no arguments, so it signals completion only and carries no success flag.
     */
    fun submitDailyRetailerCall(body: Map<String, Any>, onDone: () -> Unit) = bd.submitDailyRetailerCall(body, onDone, this)

    fun closeDailyRetailerCallForToday(onDone: () -> Unit) = bd.closeDailyRetailerCallForToday(onDone, this)

    fun loadDailyIntelligence(filterType: String = "all", unreadOnly: Boolean = false) =
        bd.loadDailyIntelligence(filterType, unreadOnly)
    */

    fun loadDistributors() = bd.fetchDistributors()

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun loadDailyPartyOptions(refresh: Boolean = false) = bd.loadDailyPartyOptions(refresh)

    /**
     * The callback defaults to a no-op, so the draft can be requested without handling the id
     * here. ensureMarketVisitDraftId below requires a callback and receives only the id.
     */
    fun getOrCreateMarketVisitDraftId(onDraftId: (Long, Boolean) -> Unit = { _, _ -> }) = bd.getOrCreateMarketVisitDraftId(onDraftId)

    fun ensureMarketVisitDraftId(onDraftId: (Long) -> Unit) = bd.ensureMarketVisitDraftId(onDraftId)

    fun saveMarketVisitDraftFields(fields: Map<String, Any>) = bd.saveMarketVisitDraftFields(fields)

    fun saveMarketVisitDraftPhoto(photoJpeg: ByteArray?, hint: String) = bd.saveMarketVisitDraftPhoto(photoJpeg, hint)

    fun deleteMarketVisitDraft(draftId: Long) = bd.deleteMarketVisitDraft(draftId)
    */

    val marketVisitFormDraft: StateFlow<MarketVisitFormDraft?> get() = bd.marketVisitFormDraft
    val marketVisitDraftReady: StateFlow<Boolean> get() = bd.marketVisitDraftReady

    fun consumeMarketVisitFormDraft() = bd.clearMarketVisitFormDraft()

    val isScanningCard: StateFlow<Boolean> get() = bd.isScanningCard
    val scanCardStage: StateFlow<VisitingCardScanStage?> get() = bd.scanCardStage
    val scannedCardFields: StateFlow<VisitingCardFields?> get() = bd.scannedCardFields
    val scanCardNote: StateFlow<String?> get() = bd.scanCardNote

    /* Left out of the build: forwards to members that exist nowhere, and nothing calls it (README).
    fun uploadDailyPhoto(draftKey: String, jpeg: ByteArray) = bd.uploadDailyPhoto(draftKey, jpeg, this)

    fun clearDailyBundle() = bd.clearDailyBundle()

    /**
     * autopsyJpeg may be null. When a photo is present it travels with the body in the same call.
     */
    fun submitDailyVisit(body: Map<String, Any>, autopsyJpeg: ByteArray?, onDone: () -> Unit) = bd.submitDailyVisit(body, autopsyJpeg, onDone, this)
    */

    /**
     * From here on, state comes from cloud, which was built without hop.
     */
    val askNexoraTroubleshoot: StateFlow<List<AskNexoraTroubleshootEntry>> get() = cloud.askNexoraTroubleshoot
    val askNexoraTroubleshootError: StateFlow<String?> get() = cloud.askNexoraTroubleshootError
    val askNexoraTroubleshootExportBytes: StateFlow<Pair<String, ByteArray>?> get() = cloud.askNexoraTroubleshootExportBytes

    fun loadAskNexoraTroubleshooting(startDate: String = "", endDate: String = "") = cloud.loadAskNexoraTroubleshooting(startDate, endDate)

    fun exportAskNexoraTroubleshooting(startDate: String = "", endDate: String = "") = cloud.exportAskNexoraTroubleshooting(startDate, endDate)

    fun clearAskNexoraTroubleshootExport() = cloud.clearAskNexoraTroubleshootExport()

    val gdriveConnected: StateFlow<Boolean> get() = cloud.gdriveConnected
    val gdriveStatusText: StateFlow<String> get() = cloud.gdriveStatusText
    val gdriveBackupReady: StateFlow<Boolean> get() = cloud.gdriveBackupReady
    val gdriveBackupFolders: StateFlow<List<String>> get() = cloud.gdriveBackupFolders

    fun loadGdriveStatus() = cloud.loadGdriveStatus()

    // Facade that forwards Google Drive, mail sync, session, Hop and customer state
    // and commands to the owning view models.

    /**
     * Custom getters with no backing field, so every read goes to cloud's current value instead of
     * one captured at construction.
     */
    val gdriveBackupError get() = cloud.gdriveBackupError
    val gdriveFolderUrl get() = cloud.gdriveFolderUrl
    val gdriveAccountEmail get() = cloud.gdriveAccountEmail
    val isGdriveLoading get() = cloud.isGdriveLoading
    val gdriveFiles get() = cloud.gdriveFiles
    val isGdriveFilesLoading get() = cloud.isGdriveFilesLoading
    val isGdriveSyncing get() = cloud.isGdriveSyncing
    val gdriveFilesError get() = cloud.gdriveFilesError
    val gdriveDownloadingFileId get() = cloud.gdriveDownloadingFileId
    val gdrivePreviewingFileId get() = cloud.gdrivePreviewingFileId
    val isGdriveUploading get() = cloud.isGdriveUploading
    val gdriveOpeningFileId get() = cloud.gdriveOpeningFileId
    val gdrivePreviewPdfFile get() = cloud.gdrivePreviewPdfFile
    val gdrivePreviewPdfTitle get() = cloud.gdrivePreviewPdfTitle
    val gdriveSpreadsheetPreview get() = cloud.gdriveSpreadsheetPreview
    val gdriveSpreadsheetPreviewError get() = cloud.gdriveSpreadsheetPreviewError
    val gdriveSpreadsheetPreviewLoading get() = cloud.gdriveSpreadsheetPreviewLoading
    val gdriveOauthUrl get() = cloud.gdriveOauthUrl
    val mailSyncConnected get() = cloud.mailSyncConnected
    val mailSyncStatusText get() = cloud.mailSyncStatusText
    val isMailSyncLoading get() = cloud.isMailSyncLoading
    val mailSyncOauthUrl get() = cloud.mailSyncOauthUrl
    val mailSyncLastResult get() = cloud.mailSyncLastResult
    val mailSyncImportedItems get() = cloud.mailSyncImportedItems
    val mailSyncDebugItems get() = cloud.mailSyncDebugItems
    val mailSyncLogItems get() = cloud.mailSyncLogItems
    val mailSyncPendingItems get() = cloud.mailSyncPendingItems
    val mailSyncPickerDistributors get() = cloud.mailSyncPickerDistributors

    /**
     * These come from the shared deps rather than one child, so session, hop and cloud all see the
     * same expiry, wake and snackbar state.
     */
    val sessionExpired get() = deps.sessionExpired
    val serverWaking get() = deps.serverWaking
    val serverWakeHint get() = deps.serverWakeHint
    val serverWakeElapsedSec get() = deps.serverWakeElapsedSec
    val snackbarMessage get() = deps.snackbarMessage
    val offlineNotice get() = deps.offlineNotice

    fun consumeSessionExpired() = deps.consumeSessionExpired()
    fun dismissServerWake() = deps.dismissServerWake()
    fun showSnackbar(message: String) = deps.showSnackbar(message)
    fun clearSnackbar() = deps.clearSnackbar()

    /**
     * No backing field here. Both get and set go to session, which holds the only copy of this
     * navigation state.
     */
    var bdCurrentView: String
        get() = session.bdCurrentView
        set(v) { session.bdCurrentView = v }

    var bdDistributorZoneSection: String?
        get() = session.bdDistributorZoneSection
        set(v) { session.bdDistributorZoneSection = v }

    var bdSettingsSection: String?
        get() = session.bdSettingsSection
        set(v) { session.bdSettingsSection = v }

    var bdOrderDeskTab: Int
        get() = session.bdOrderDeskTab
        set(v) { session.bdOrderDeskTab = v }

    var bdTodoReturnView: String?
        get() = session.bdTodoReturnView
        set(v) { session.bdTodoReturnView = v }

    var hopCurrentView: String
        get() = session.hopCurrentView
        set(v) { session.hopCurrentView = v }

    var founderActiveShell: com.talterel.nexora20.data.model.NexoraShell?
        get() = session.founderActiveShell
        set(v) { session.founderActiveShell = v }

    fun markReminderSetupDone() = session.markReminderSetupDone()

    fun saveBdDrawerOrder(order: List<String>) = session.saveBdDrawerOrder(order)

    fun resetBdDrawerOrder() = session.resetBdDrawerOrder()

    fun saveQuickHandleYFraction(fraction: Float) = session.saveQuickHandleYFraction(fraction)

    fun shellThemeFlow(shell: com.talterel.nexora20.data.model.NexoraShell) =
        session.shellThemeFlow(shell)

    fun updateShellTheme(
        shell: com.talterel.nexora20.data.model.NexoraShell,
        theme: String
    ) = session.updateShellTheme(shell, theme)

    fun shellCompanyNameFlow(shell: com.talterel.nexora20.data.model.NexoraShell) =
        session.shellCompanyNameFlow(shell)

    fun shellCompanyGstFlow(shell: com.talterel.nexora20.data.model.NexoraShell) =
        session.shellCompanyGstFlow(shell)

    fun updateShellCompany(
        shell: com.talterel.nexora20.data.model.NexoraShell,
        companyName: String,
        gstNumber: String?
    ) = session.updateShellCompany(shell, companyName, gstNumber)

    fun saveLastActiveShell(shell: com.talterel.nexora20.data.model.NexoraShell?) =
        session.saveLastActiveShell(shell)

    fun setBootVolumePercent(percent: Int) = session.setBootVolumePercent(percent)
    fun setInterfaceLanguage(code: String) = session.setInterfaceLanguage(code)
    fun setHelpLanguage(code: String) = session.setHelpLanguage(code)

    fun warmBootPreload() = session.warmBootPreload()

    fun login(username: String, password: String) = session.login(username, password)

    /**
     * Arguments are passed by position. session.signUp must keep this exact order, because
     * swapping two String parameters there would still compile and silently mix up the fields.
     */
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
    ) = session.signUp(
        companyName,
        fullName,
        phone,
        username,
        password,
        email,
        category,
        secretQuestion,
        secretAnswer,
        inviteCode,
        emailCode
    )

    fun setWorkspaceUsersSearch(query: String) = session.setWorkspaceUsersSearch(query)
    fun setWorkspaceUsersRoleFilter(role: String?) = session.setWorkspaceUsersRoleFilter(role)
    /**
     * reset defaults to true, so a bare call starts over rather than appending.
     * loadMoreWorkspaceUsers covers the appending case.
     */
    fun fetchWorkspaceUsers(reset: Boolean = true) = session.fetchWorkspaceUsers(reset)
    fun loadMoreWorkspaceUsers() = session.loadMoreWorkspaceUsers()
    fun updateWorkspaceUserRole(userId: Long, role: String) =
        session.updateWorkspaceUserRole(userId, role)

    fun removeRememberedUsername(username: String) = session.removeRememberedUsername(username)

    fun resetForgotPasswordState() = session.resetForgotPasswordState()
    fun forgotPassword(username: String, secretAnswer: String, newPassword: String) =
        session.forgotPassword(username, secretAnswer, newPassword)

    fun requestPasswordResetEmail(username: String, onDone: (Boolean, String) -> Unit) =
        session.requestPasswordResetEmail(username, onDone)

    fun resetPasswordWithEmailCode(username: String, code: String, newPassword: String) =
        session.resetPasswordWithEmailCode(username, code, newPassword)

    fun loadSecretQuestionHint(username: String, onResult: (String?) -> Unit) =
        session.loadSecretQuestionHint(username, onResult)

    fun refreshRecoveryPinStatus() = session.refreshRecoveryPinStatus()

    fun loadSecretQuestions() = session.loadSecretQuestions()

    fun setSecretQuestion(question: String, answer: String) =
        session.setSecretQuestion(question, answer)

    fun setRecoveryPin(pin: String) = session.setRecoveryPin(pin)

    fun resetDeleteAccountState() = session.resetDeleteAccountState()
    fun deleteMyAccount(password: String, onSuccess: () -> Unit) =
        session.deleteMyAccount(password, onSuccess)

    /**
     * The founder flag is cleared before the session logout runs. Observers of ClaudeNotes see
     * false even if session.logout fails or triggers navigation first.
     */
    fun logout() {
        ClaudeNotes.founder.value = false
        session.logout()
    }
    /**
     * Reads straight from the token manager in deps, bypassing session.
     */
    fun peekAccessToken(): String? = deps.tokenManager.peekAccessToken()
    fun bypassLogin() = session.bypassLogin()
    fun updateTheme(theme: String) = session.updateTheme(theme)

    /**
     * showWakeUi defaults to true, so callers get the server-wake UI unless they pass false for
     * background loads.
     */
    fun fetchHoPSnapshot(providedToken: String? = null, showWakeUi: Boolean = true) =
        hop.fetchHoPSnapshot(providedToken, showWakeUi)

    fun preloadHopDashboard(showWakeUi: Boolean = true) =
        hop.preloadHopDashboard(showWakeUi)

    fun clearVyaparImportApplyResult() = hop.clearVyaparImportApplyResult()
    fun clearVyaparImportState() = hop.clearVyaparImportState()
    fun setVyaparImportFile(bytes: ByteArray, filename: String) =
        hop.setVyaparImportFile(bytes, filename)
    fun previewVyaparImport() = hop.previewVyaparImport()
    fun applyVyaparImport() = hop.applyVyaparImport()

    fun setGlobalSearchQuery(query: String) = hop.setGlobalSearchQuery(query)
    fun clearGlobalSearch() = hop.clearGlobalSearch()
    fun clearAskNexora() = hop.clearAskNexora()
    fun askNexora(rawQuery: String, viaVoice: Boolean = false) =
        hop.askNexora(rawQuery, viaVoice)
    fun openArticleById(articleId: Long) = hop.openArticleById(articleId)
    fun openOrderDetail(trackingId: Long) = hop.openOrderDetail(trackingId)
    fun clearOrderDetail() = hop.clearOrderDetail()
    /**
     * Forwarded by position. Four of these parameters are nullable Strings, so the order in
     * hop.openCiDistributorOverview must stay matched.
     */
    fun openCiDistributorOverview(
        distributorName: String,
        trackingIds: List<Long>,
        focusInvoiceNo: String? = null,
        seasonLabel: String? = null,
        categoryLabel: String? = null
    ) = hop.openCiDistributorOverview(
        distributorName,
        trackingIds,
        focusInvoiceNo,
        seasonLabel,
        categoryLabel
    )
    fun clearCiDistributorOverview() = hop.clearCiDistributorOverview()
    fun uploadCommercialInvoices(files: List<Pair<ByteArray, String>>) =
        hop.uploadCommercialInvoices(files)

    fun fetchCustomers(showWakeUi: Boolean = true) = hop.fetchCustomers(showWakeUi)
    fun selectCustomer(customer: Customer) = hop.selectCustomer(customer)
    fun clearSelectedCustomer() = hop.clearSelectedCustomer()
    fun openDocPreview(partyTxnId: Long? = null, sourceTxnId: Long? = null) =
        hop.openDocPreview(partyTxnId, sourceTxnId)
    /**
     * forceSave defaults to false. onResult stays last so callers can pass it as a trailing
     * lambda.
     */
    fun saveHopParty(
        kind: String,
        partyId: Long?,
        body: HopPartySaveRequest,
        forceSave: Boolean = false,
        onResult: (HopPartySaveResult) -> Unit
    ) = hop.saveHopParty(kind, partyId, body, forceSave, onResult)
    fun deleteHopParty(kind: String, partyId: Long, onDone: (Boolean, String?) -> Unit) =
        hop.deleteHopParty(kind, partyId, onDone)
    fun lookupHopGstin(gstin: String, onResult: (HopGstinLookup?, String?) -> Unit) =
        hop.lookupHopGstin(gstin, onResult)
    fun lookupMastersGstin(gstin: String, onResult: (HopGstinLookup?, String?) -> Unit) =
        hop.lookupMastersGstin(gstin, onResult)
    /**
     * Forwarded by position, with two nullable Strings and a nullable Long in a row. Reordering
     * the target's parameters would swap values without a compile error.
     */
    fun checkHopPartyDuplicates(
        company: String,
        mobile: String?,
        gstNo: String?,
        excludeId: Long?,
        excludeKind: String?,
        onMatches: (List<HopPartyDupMatch>) -> Unit
    ) = hop.checkHopPartyDuplicates(company, mobile, gstNo, excludeId, excludeKind, onMatches)

    fun fetchInvoices(showWakeUi: Boolean = true) = hop.fetchInvoices(showWakeUi)
    fun fetchOrders(showWakeUi: Boolean = true) = hop.fetchOrders(showWakeUi)
    fun fetchHopLedger(kind: HopLedgerKind, showWakeUi: Boolean = true) =
        hop.fetchHopLedger(kind, showWakeUi)
    /**
     * Unlike the other fetches, this one defaults showWakeUi to false, so it runs without the
     * server-wake UI unless a caller asks for it.
     */
    fun fetchHopFirmProfile(showWakeUi: Boolean = false) = hop.fetchHopFirmProfile(showWakeUi)

    /**
     * Unlike the other fetchers, showWakeUi has no default here, so every caller must choose it.
     */
    fun fetchHopProducts(showWakeUi: Boolean) = hop.fetchHopProducts(showWakeUi)
    /**
     * Kotlin resolves default arguments at the declaration being called, so callers of this class
     * get true here, whatever default the delegate declares.
     */
    fun fetchHopBankAccounts(showWakeUi: Boolean = true) = hop.fetchHopBankAccounts(showWakeUi)
    /**
     * Returns the delegate's flow itself, so collectors see every update the delegate makes.
     */
    fun getHopBankEntries(): StateFlow<List<HopBankEntry>> = hop.hopBankEntries
    /**
     * Suspends, so it must be called from a coroutine. The Boolean is the delegate's result,
     * passed back unchanged.
     */
    suspend fun createHopBankAccount(request: HopCreateBankAccountRequest): Boolean =
        hop.createHopBankAccount(request)
    suspend fun createHopBankEntry(request: HopBankEntryRequest): Boolean =
        hop.createHopBankEntry(request)
    fun fetchHopStock(showWakeUi: Boolean = true) = hop.fetchHopStock(showWakeUi)
    suspend fun createHopStockJournal(request: HopStockJournalRequest): Boolean =
        hop.createHopStockJournal(request)
    suspend fun createHopProduct(request: HopCreateProductRequest): Boolean =
        hop.createHopProduct(request)
    suspend fun updateHopProduct(productId: Long, request: HopCreateProductRequest): Boolean =
        hop.updateHopProduct(productId, request)
    suspend fun createHopSample(request: HopCreateSampleRequest): Boolean =
        hop.createHopSample(request)
    suspend fun createHopDispatch(request: HopCreateDispatchRequest): Boolean =
        hop.createHopDispatch(request)
    suspend fun createHopComplaint(request: HopCreateComplaintRequest): Boolean =
        hop.createHopComplaint(request)
    suspend fun createHopOrder(request: HopCreateOrderRequest): Boolean = hop.createHopOrder(request)
    fun fetchHopGstHsn(showWakeUi: Boolean = true, from: String? = null, to: String? = null) =
        hop.fetchHopGstHsn(showWakeUi, from, to)
    fun getHopGstr1(): StateFlow<HopGstr1Report?> = hop.hopGstr1
    fun fetchHopBooks(showWakeUi: Boolean = true, from: String? = null, to: String? = null) =
        hop.fetchHopBooks(showWakeUi, from, to)
    fun fetchHopBooksCatalog(showWakeUi: Boolean = true) = hop.fetchHopBooksCatalog(showWakeUi)
    suspend fun loadHopBookReport(key: String, from: String?, to: String?) =
        hop.loadHopBookReport(key, from, to)
    suspend fun loadHopBookInsights(key: String, from: String?, to: String?) =
        hop.loadHopBookInsights(key, from, to)
    fun fetchHopOverdueBills(showWakeUi: Boolean = true) = hop.fetchHopOverdueBills(showWakeUi)
    suspend fun hopPaymentReminderText(txnId: Long) = hop.hopPaymentReminderText(txnId)
    fun fetchHopStockReorder(showWakeUi: Boolean = true) = hop.fetchHopStockReorder(showWakeUi)
    fun fetchHopItemSettings(showWakeUi: Boolean = true) = hop.fetchHopItemSettings(showWakeUi)
    suspend fun createHopItemCategory(name: String) = hop.createHopItemCategory(name)
    suspend fun createHopUnit(name: String) = hop.createHopUnit(name)
    suspend fun closeHopCheque(id: Long, accountId: Long, date: String? = null) =
        hop.closeHopCheque(id, accountId, date)
    suspend fun reopenHopCheque(id: Long) = hop.reopenHopCheque(id)
    suspend fun loadHopOpenBills(paymentType: Int, partyType: String, partyId: Long) =
        hop.loadHopOpenBills(paymentType, partyType, partyId)
    suspend fun loadHopExpenseCategories(kind: String? = null) = hop.loadHopExpenseCategories(kind)
    suspend fun hopConvertDraft(fromTxnId: Long, toType: Int) = hop.hopConvertDraft(fromTxnId, toType)
    suspend fun hopAiReadBillBytes(bytes: ByteArray, filename: String, mime: String) =
        hop.hopAiReadBillBytes(bytes, filename, mime)
    suspend fun loadHopPrintTheme() = hop.loadHopPrintTheme()
    suspend fun setHopPrintTheme(themeId: String) = hop.setHopPrintTheme(themeId)
    suspend fun loadHopRecycleBin() = hop.loadHopRecycleBin()
    suspend fun restoreHopRecycle(kind: String, id: Long) = hop.restoreHopRecycle(kind, id)
    suspend fun loadHopLoans() = hop.loadHopLoans()
    suspend fun createHopLoan(name: String, opening: Double) = hop.createHopLoan(name, opening)
    suspend fun loadHopFixedAssets() = hop.loadHopFixedAssets()
    suspend fun createHopFixedAsset(name: String, cost: Double, lifeMonths: Int) =
        hop.createHopFixedAsset(name, cost, lifeMonths)
    suspend fun runHopDepreciation() = hop.runHopDepreciation()
    suspend fun loadHopFinancialYears() = hop.loadHopFinancialYears()
    suspend fun closeHopFinancialYear(id: Long) = hop.closeHopFinancialYear(id)
    /**
     * The annotation only informs Java callers. Kotlin callers get no compile-time check and must
     * catch IOException themselves, since an export failure reaches them as a thrown exception.
     */
    @Throws(IOException::class)
    suspend fun downloadHopTallyExport(kind: String, from: String, to: String) =
        hop.downloadHopTallyExport(kind, from, to)
    /**
     * qty defaults to 0.0 when the caller leaves it out.
     */
    suspend fun hopSuggestRateForLine(
        partyType: String,
        partyId: Long,
        itemName: String,
        qty: Double = 0.0,
    ) = hop.hopSuggestRateForLine(partyType, partyId, itemName, qty)
    suspend fun hopEntryWarningsCheck(body: Map<String, Any?>) = hop.hopEntryWarningsCheck(body)
    fun fetchHopSamples(showWakeUi: Boolean = true) = hop.fetchHopSamples(showWakeUi)
    fun fetchHopDispatches(showWakeUi: Boolean = true) = hop.fetchHopDispatches(showWakeUi)
    fun fetchHopComplaints(showWakeUi: Boolean = true) = hop.fetchHopComplaints(showWakeUi)
    fun fetchHopCommissionInvoices(showWakeUi: Boolean = true) =
        hop.fetchHopCommissionInvoices(showWakeUi)
    fun fetchHopVendors(showWakeUi: Boolean = true) = hop.fetchHopVendors(showWakeUi)
    fun fetchHopReport(reportKey: String, showWakeUi: Boolean = true) =
        hop.fetchHopReport(reportKey, showWakeUi)
    fun fetchHopCustomerDash(showWakeUi: Boolean = true) = hop.fetchHopCustomerDash(showWakeUi)
    fun fetchHopRateCompare(showWakeUi: Boolean = true) = hop.fetchHopRateCompare(showWakeUi)
    fun fetchHopFabricBank(showWakeUi: Boolean = true) = hop.fetchHopFabricBank(showWakeUi)
    fun saveHopMonthlyTarget(period: String, amount: Double) = hop.saveHopMonthlyTarget(period, amount)
    /**
     * This overload calls the delegate's two-argument form, not the three-argument one below, so
     * what happens to notes when deleteNotes is not given is decided by the delegate.
     */
    fun wipeHopBusinessData(password: String, onDone: (Boolean, String) -> Unit) =
        hop.wipeHopBusinessData(password, onDone)
    fun wipeHopBusinessData(
        password: String,
        deleteNotes: Boolean,
        onDone: (Boolean, String) -> Unit,
    ) = hop.wipeHopBusinessData(password, deleteNotes, onDone)

    fun fetchArticles() = hop.fetchArticles()

    fun clearManualAmError() = hop.clearManualAmError()

    fun createManualArticle(
        request: ArticleMasterManualCreateRequest,
        onDone: (Boolean) -> Unit = {},
    ) = hop.createManualArticle(request, onDone)

    fun openArticleDetail(article: ArticleMaster) = hop.openArticleDetail(article)

    fun clearArticleDetail() = hop.clearArticleDetail()

    fun startArticleMasterUpload(bytes: ByteArray, filename: String) =
        hop.startArticleMasterUpload(bytes, filename)

    fun confirmAmUploadCategory(category: String, seasonTag: String?) =
        hop.confirmAmUploadCategory(category, seasonTag)

    fun applyAmConflictResolutions(resolutions: Map<String, String>) =
        hop.applyAmConflictResolutions(resolutions)

    fun cancelAmUpload() = hop.cancelAmUpload()

    fun fetchMyProfile() = hop.fetchMyProfile()
    fun fetchCompanyProfile() = hop.fetchCompanyProfile()
    fun saveCompanyProfileOnly(companyName: String, gstNumber: String?) =
        hop.saveCompanyProfileOnly(companyName, gstNumber)
    fun saveMyProfile(
        username: String,
        fullName: String,
        email: String,
        phone: String,
        newPassword: String?,
        companyName: String? = null,
        gstNumber: String? = null,
        employeeId: String? = null,
        onSuccess: () -> Unit = {},
    ) = hop.saveMyProfile(
        username,
        fullName,
        email,
        phone,
        newPassword,
        companyName,
        gstNumber,
        employeeId,
        onSuccess,
    )

    fun clearFoUploadError() = orderDesk.clearFoUploadError()

    fun cancelFoUpload() = orderDesk.cancelFoUpload()

    fun startFilledOrderUpload(bytes: ByteArray, filename: String) =
        orderDesk.startFilledOrderUpload(bytes, filename)

    fun confirmFoDistributorSuggested() = orderDesk.confirmFoDistributorSuggested()

    fun rejectFoDistributorSuggested() = orderDesk.rejectFoDistributorSuggested()

    fun confirmFoDistributorManual(distributorId: Long) =
        orderDesk.confirmFoDistributorManual(distributorId)

    fun confirmFoQtyColumn(columnLabel: String) = orderDesk.confirmFoQtyColumn(columnLabel)

    fun confirmFoSeason(season: String?, useLastSeason: Boolean) =
        orderDesk.confirmFoSeason(season, useLastSeason)

    /**
     * Both flags default to false. confirmFoMerge and confirmFoReplace below reach separate
     * delegate methods and do not route through this call.
     */
    fun confirmFoSave(
        replaceExisting: Boolean = false,
        mergeExisting: Boolean = false,
    ) = orderDesk.confirmFoSave(replaceExisting, mergeExisting)

    fun confirmFoMerge() = orderDesk.confirmFoMerge()

    fun confirmFoReplace() = orderDesk.confirmFoReplace()

    fun openOrderPdf(kind: String) = orderDesk.openOrderPdf(kind)

    fun openLifecyclePdf(trackingId: Long, kind: String, title: String? = null) =
        orderDesk.openLifecyclePdf(trackingId, kind, title)

    /**
     * Only this PDF opener takes a Context. This class hands it to the delegate and does not keep
     * it.
     */
    fun openOrderMatchPdf(context: Context, soNumber: String, kind: String) =
        orderDesk.openOrderMatchPdf(context, soNumber, kind)

    fun fetchPaymentCollection(force: Boolean = false) = orderDesk.fetchPaymentCollection(force)

    private val bdOperations get() = bd

    /**
     * Every member has an expression body, so its return type is inferred from the delegate.
     * Changing what a delegate returns changes this class's public signature with no edit here.
     */
    fun deletePaymentCollectionEntry(entryId: Long, onDone: ((Boolean) -> Unit)? = null) =
        orderDesk.deletePaymentCollectionEntry(entryId, onDone)

    /**
     * Unlike deletePaymentCollectionEntry, onDone has no default here, so callers must always pass
     * it, even if only as null.
     */
    fun addPaymentCollectionEntry(
        distributorId: Long,
        trackingId: Long,
        amount: Double,
        paymentDate: String,
        note: String?,
        onDone: ((Boolean) -> Unit)?
    ) = orderDesk.addPaymentCollectionEntry(distributorId, trackingId, amount, paymentDate, note, onDone)

    fun analyzeSoPack(bytes: ByteArray, filename: String) =
        orderDesk.analyzeSoPack(bytes, filename)

    fun confirmSoPackFoMatch(filledOrderId: Long) = orderDesk.confirmSoPackFoMatch(filledOrderId)
    fun requestSoDirectAmFromFoPick() = orderDesk.requestSoDirectAmFromFoPick()
    fun dismissSoDirectAmConfirm() = orderDesk.dismissSoDirectAmConfirm()
    fun confirmSoDirectAmSave() = orderDesk.confirmSoDirectAmSave()
    fun dismissNoSheet() = orderDesk.dismissNoSheet()
    fun confirmNoSheetSave(decisions: Map<String, String>) = orderDesk.confirmNoSheetSave(decisions)
    fun nameRfa(rfa: String, name: String, category: String?, onDone: (Boolean) -> Unit) =
        orderDesk.nameRfa(rfa, name, category, onDone)
    fun recheckNoSheet() = orderDesk.recheckNoSheet()
    fun openNoSheetFirstRun() = orderDesk.openNoSheetFirstRun()
    fun dismissSoReplaceConfirm() = orderDesk.dismissSoReplaceConfirm()
    fun dismissSoSplitOrAdditional() = orderDesk.dismissSoSplitOrAdditional()
    fun confirmSoReplace() = orderDesk.confirmSoReplace()
    fun confirmSoAdditional() = orderDesk.confirmSoAdditional()
    fun confirmSoSplit(parentSoNumber: String) = orderDesk.confirmSoSplit(parentSoNumber)
    fun clearSoPackState() = orderDesk.clearSoPackState()

    /**
     * A default declared here is what the delegate always receives through this path, so the
     * delegate's own default for the same parameter never applies. Keep the two in step when
     * either changes.
     */
    fun fetchFilledOrders(notifyOnSuccess: Boolean = false) = orderDesk.fetchFilledOrders(notifyOnSuccess)
    fun openFilledOrderDetail(orderId: Long) = orderDesk.openFilledOrderDetail(orderId)
    fun clearFilledOrderDetail() = orderDesk.clearFilledOrderDetail()
    fun deleteFilledOrder(orderId: Long) = orderDesk.deleteFilledOrder(orderId)
    fun deleteSelectedFilledOrders(ids: List<Long>) = orderDesk.deleteSelectedFilledOrders(ids)
    fun deleteOrderTracking(trackingId: Long) = orderDesk.deleteOrderTracking(trackingId)
    fun deleteSelectedOrderTracking(ids: List<Long>) = orderDesk.deleteSelectedOrderTracking(ids)
    fun clearOrderMatchMultiSoConflict() = orderDesk.clearOrderMatchMultiSoConflict()
    fun deleteOrderMatchRun(runId: Long, confirmAll: Boolean = false) = orderDesk.deleteOrderMatchRun(runId, confirmAll)
    fun deleteOrderMatchSo(runId: Long, soNumber: String) = orderDesk.deleteOrderMatchSo(runId, soNumber)
    fun deleteSelectedOrderMatchRuns(ids: List<Long>) = orderDesk.deleteSelectedOrderMatchRuns(ids)
    fun fetchOrderLifecycleList(notifyOnSuccess: Boolean = false) = orderDesk.fetchOrderLifecycleList(notifyOnSuccess)
    fun fetchAutoMatchNeedsAttention() = orderDesk.fetchAutoMatchNeedsAttention()
    fun fetchOrderMatchRuns(notifyOnSuccess: Boolean = false) = orderDesk.fetchOrderMatchRuns(notifyOnSuccess)
    fun openOrderMatchDetail(runId: Long, focusSoNumber: String? = null) =
        orderDesk.openOrderMatchDetail(runId, focusSoNumber)
    fun refreshPendingSoRollup(force: Boolean = false) = orderDesk.refreshPendingSoRollup(force)

    fun updateMarketVisitFormDraft(draft: MarketVisitFormDraft) = bdOperations.updateMarketVisitFormDraft(draft)
    fun clearMarketVisitFormDraft() = bdOperations.clearMarketVisitFormDraft()

    fun fetchMyDay(providedToken: String? = null, showWakeUi: Boolean = true) =
        bdOperations.fetchMyDay(providedToken, showWakeUi)

    /**
     * manual, so and ci are all Boolean and passed by position, so they must stay in the same
     * order as in the delegate's signature.
     */
    fun saveTaAchievementChannels(
        yearId: Long,
        manual: Boolean,
        so: Boolean,
        ci: Boolean,
        onDone: (Boolean) -> Unit = {},
    ) = bdOperations.saveTaAchievementChannels(yearId, manual, so, ci, onDone)

    fun loadTaDistributorTargets(yearId: Long, force: Boolean = false) =
        bdOperations.loadTaDistributorTargets(yearId, force)

    fun loadTaBreakup(yearId: Long, force: Boolean = false) = bdOperations.loadTaBreakup(yearId, force)

    fun loadTaYearDetail(yearId: Long, force: Boolean = false) = bdOperations.loadTaYearDetail(yearId, force)

    fun clearTaWorkspaceCaches() = bdOperations.clearTaWorkspaceCaches()

    /**
     * All arguments are forwarded by position. targetRupees and achievementRupees are both Double,
     * so if the parameter order here and in the delegate drifts apart, the code still compiles and
     * the two amounts are silently swapped.
     */
    fun saveTaDistributorTargetAndAchievement(
        yearId: Long,
        distributorName: String,
        targetRupees: Double,
        achievementRupees: Double,
        nick: String? = null,
        categories: List<Pair<String, Double>> = emptyList(),
        secondarySalesRupees: Double? = null,
        manualThroughMonth: Int? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.saveTaDistributorTargetAndAchievement(
        yearId, distributorName, targetRupees, achievementRupees, nick,
        categories, secondarySalesRupees, manualThroughMonth, onDone,
    )

    fun addTaManualCategory(name: String, onDone: (Boolean, List<TaManualCategoryCatalogItem>) -> Unit) =
        bdOperations.addTaManualCategory(name, onDone)

    fun deleteTaManualCategory(name: String, onDone: (Boolean, List<TaManualCategoryCatalogItem>) -> Unit) =
        bdOperations.deleteTaManualCategory(name, onDone)

    fun loadTaOthersLinesAsync(yearId: Long, onResult: (TaOthersLinesData?) -> Unit = {}) =
        bdOperations.loadTaOthersLinesAsync(yearId, onResult)

    fun saveTaOthersLines(
        yearId: Long,
        targetRupees: Double,
        lines: List<Pair<String, Double>>,
        categories: List<Pair<String, Double>> = emptyList(),
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.saveTaOthersLines(yearId, targetRupees, lines, categories, onDone)

    fun fetchDistributorZone(yearId: Long? = null, force: Boolean = false) =
        bdOperations.fetchDistributorZone(yearId, force)

    fun fetchDistributorPaymentStatus(force: Boolean = false, showWakeUi: Boolean = true) =
        bdOperations.fetchDistributorPaymentStatus(force, showWakeUi)

    /**
     * season and category are both String and passed by position, so their order must match the
     * delegate's.
     */
    fun addDistributorPaymentDeposit(
        distributorId: Long,
        season: String,
        category: String,
        amount: Double,
        paymentDate: String,
        note: String?,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.addDistributorPaymentDeposit(
        distributorId, season, category, amount, paymentDate, note, onDone,
    )

    fun updateDistributorPaymentDeposit(
        depositId: Long,
        amount: Double,
        paymentDate: String,
        note: String?,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.updateDistributorPaymentDeposit(depositId, amount, paymentDate, note, onDone)

    fun deleteDistributorPaymentDeposit(
        depositId: Long,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.deleteDistributorPaymentDeposit(depositId, onDone)

    /**
     * The same positional season and category pair as addDistributorPaymentDeposit, so the order
     * must match the delegate's here too.
     */
    fun setDistributorCdRate(
        distributorId: Long,
        season: String,
        category: String,
        cdPercent: Double,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.setDistributorCdRate(distributorId, season, category, cdPercent, onDone)

    /**
     * The same positional season and category pair as addDistributorPaymentDeposit, so the order
     * must match the delegate's here too.
     */
    fun setDistributorTdsApplicable(
        distributorId: Long,
        season: String,
        category: String,
        tdsApplicable: Boolean,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.setDistributorTdsApplicable(distributorId, season, category, tdsApplicable, onDone)

    fun fetchGrievances(force: Boolean = false, showWakeUi: Boolean = true) =
        bdOperations.fetchGrievances(force, showWakeUi)

    /**
     * problemText, problemDate and complaintMode are all String and passed by position, so a
     * reordering on either side compiles and misroutes the values.
     */
    fun createGrievance(
        distributorId: Long,
        problemText: String,
        problemDate: String,
        complaintMode: String,
        emailSubject: String?,
        linkTodoId: Long? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.createGrievance(
        distributorId, problemText, problemDate, complaintMode, emailSubject, linkTodoId, onDone,
    )

    fun resolveGrievance(
        grievanceId: Long,
        solutionText: String,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.resolveGrievance(grievanceId, solutionText, onDone)

    fun addGrievanceFollowUp(
        grievanceId: Long,
        followUpText: String,
        onDone: ((Boolean, String?) -> Unit)? = null,
    ) = bdOperations.addGrievanceFollowUp(grievanceId, followUpText, onDone)

    fun fetchDistributorSecondarySales(force: Boolean = false) =
        bdOperations.fetchDistributorSecondarySales(force)

    /**
     * year and month are both Int and passed by position. Swapping them in either signature would
     * file, for example, month 3 of a year as year 3.
     */
    fun upsertDistributorSecondarySale(
        distributorId: Long,
        year: Int,
        month: Int,
        amount: Double,
        note: String?,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.upsertDistributorSecondarySale(
        distributorId, year, month, amount, note, onDone,
    )

    fun deleteDistributorSecondarySale(
        entryId: Long,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.deleteDistributorSecondarySale(entryId, onDone)

    fun generateStatementOfAccount(bytes: ByteArray, filename: String) =
        bdOperations.generateStatementOfAccount(bytes, filename)

    fun downloadStatementOfAccountExcel() = bdOperations.downloadStatementOfAccountExcel()
    fun clearSoaStatement() = bdOperations.clearSoaStatement()

    fun saveTaDistributorTarget(
        yearId: Long,
        distributorName: String,
        targetRupees: Double,
        nick: String? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.saveTaDistributorTarget(yearId, distributorName, targetRupees, nick, onDone)

    fun createTaYear(yearLabel: String, onDone: ((Boolean) -> Unit)? = null) =
        bdOperations.createTaYear(yearLabel, onDone)

    fun saveTaFyManualTarget(
        yearId: Long,
        targetRupees: Double,
        confirmBoth: Boolean = false,
        onNeedsConfirm: ((String, String) -> Unit)? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.saveTaFyManualTarget(yearId, targetRupees, confirmBoth, onNeedsConfirm, onDone)

    /**
     * Each forwarder passes every argument explicitly, so the defaults declared here are the ones
     * in force, not bd's. Changing a default on either side does not carry over to the other.
     * Return types are inferred from bd, so a changed bd signature changes this facade silently.
     */
    fun deleteTaYear(yearId: Long, onDone: ((Boolean) -> Unit)? = null) =
        bd.deleteTaYear(yearId, onDone)

    fun deleteTaDistributorTarget(yearId: Long, distributorName: String, onDone: ((Boolean) -> Unit)? = null) =
        bd.deleteTaDistributorTarget(yearId, distributorName, onDone)

    fun setTaMonthlyYearMonth(yearMonth: String) = bd.setTaMonthlyYearMonth(yearMonth)

    fun loadTaMonthly(yearMonth: String? = null, force: Boolean = false) =
        bd.loadTaMonthly(yearMonth, force)

    fun saveTaMonthlyEntry(
        yearMonth: String,
        distributorName: String,
        amountRupees: Double,
        nick: String? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bd.saveTaMonthlyEntry(yearMonth, distributorName, amountRupees, nick, onDone)

    // ─── Personal to-do ──────────────────────────────────────────────

    fun fetchPersonalTodoSummary() = bd.fetchPersonalTodoSummary()

    fun refreshReminderScheduleSource(providedToken: String? = null) =
        bd.refreshReminderScheduleSource(providedToken)

    /**
     * The "all" bucket and empty query are fixed here. A caller passing only category still gets
     * every bucket with no text filter.
     */
    fun fetchPersonalTodos(bucket: String = "all", category: String? = null, q: String = "") =
        bd.fetchPersonalTodos(bucket, category, q)

    fun quickAddPersonalTodo(title: String, onDone: ((Boolean) -> Unit)? = null) =
        bd.quickAddPersonalTodo(title, onDone)

    fun savePersonalTodo(id: Long?, request: PersonalTodoRequest, onDone: ((Boolean) -> Unit)? = null) =
        bd.savePersonalTodo(id, request, onDone)

    fun markPersonalTodoDone(id: Long) = bd.markPersonalTodoDone(id)
    fun undoPersonalTodoDone(id: Long) = bd.undoPersonalTodoDone(id)
    fun markPersonalTodoHold(id: Long) = bd.markPersonalTodoHold(id)
    fun reopenPersonalTodo(id: Long) = bd.reopenPersonalTodo(id)
    fun snoozePersonalTodo(
        id: Long,
        preset: String? = null,
        minutes: Int? = null,
        reminderDatetime: String? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bd.snoozePersonalTodo(id, preset, minutes, reminderDatetime, onDone)

    // ─── PJP ─────────────────────────────────────────────────────────

    fun fetchPjpWeek(weekOffset: Int = bd.pjpWeekOffset.value) =
        bd.fetchPjpWeek(weekOffset)

    /**
     * The default weekOffset of fetchPjpWeek is read from bd.pjpWeekOffset on each call. A shift
     * applied here is therefore picked up by the next argument-less fetch.
     */
    fun shiftPjpWeek(delta: Int) = bd.shiftPjpWeek(delta)

    fun importPjpExcel(filePart: MultipartBody.Part) =
        bd.importPjpExcel(filePart)

    fun resolvePjpImportConflict(useExcel: Boolean) =
        bd.resolvePjpImportConflict(useExcel)

    fun cancelPjpImportConflicts() = bd.cancelPjpImportConflicts()

    fun fetchPjpMonth(yearMonth: String? = null) =
        bd.fetchPjpMonth(yearMonth)

    fun savePjpDay(planDate: String, body: PjpDayRequest, onDone: ((Boolean) -> Unit)? = null) =
        bd.savePjpDay(planDate, body, onDone)

    fun clearPjpDay(planDate: String) =
        bd.clearPjpDay(planDate)

    // ─── Party 360 / Visits / Masters / DSR ──────────────────────────

    fun openParty360(partyType: String, partyId: Long) =
        bd.openParty360(partyType, partyId)

    fun retryParty360() = bd.retryParty360()

    fun clearParty360() = bd.clearParty360()

    fun logVisit(partyType: String, partyId: Long?, partyName: String, notes: String) =
        bd.logVisit(partyType, partyId, partyName, notes)

    fun syncPartyMasterIfNeeded(forceCheck: Boolean = false) =
        bd.syncPartyMasterIfNeeded(forceCheck)

    fun fetchDistributors(force: Boolean = false, preferDelta: Boolean = false) =
        bd.fetchDistributors(force, preferDelta)

    fun loadMarketVisitTab(date: String) = bd.loadMarketVisitTab(date)

    fun clearCreatePartyError() = bd.clearCreatePartyError()

    fun clearDsrExport() = bd.clearDsrExport()

    /**
     * All three filters default to null and are forwarded as null. How null is read, for example
     * as no bound, is up to bd.
     */
    fun fetchDsrVisits(from: String? = null, to: String? = null, date: String? = null) =
        bd.fetchDsrVisits(from, to, date)

    fun fetchDsrReportTree() = bd.fetchDsrReportTree()

    fun fetchDsrArchiveVisits(from: String, to: String) =
        bd.fetchDsrArchiveVisits(from, to)

    fun clearDsrArchiveVisits() = bd.clearDsrArchiveVisits()

    fun fetchDsrCompetitorBrands() = bd.fetchDsrCompetitorBrands()

    /**
     * This callback is non-null and defaults to a no-op. The TA and to-do forwarders instead take
     * a nullable callback defaulting to null. Keep each one matched to its bd counterpart's type,
     * or the call stops compiling.
     */
    fun addDsrCompetitorBrand(name: String, onDone: (Boolean) -> Unit = {}) =
        bd.addDsrCompetitorBrand(name, onDone)

    fun fetchDsrMainCategories() = bd.fetchDsrMainCategories()

    fun addDsrMainCategory(name: String, onDone: (Boolean) -> Unit = {}) =
        bd.addDsrMainCategory(name, onDone)

    fun fetchDsrLowStockReasons() = bd.fetchDsrLowStockReasons()

    fun addDsrLowStockReason(name: String, onDone: (Boolean) -> Unit = {}) =
        bd.addDsrLowStockReason(name, onDone)

    fun fetchDsrVisitIssues() = bd.fetchDsrVisitIssues()

    fun addDsrVisitIssue(name: String, onDone: (Boolean) -> Unit = {}) =
        bd.addDsrVisitIssue(name, onDone)

    fun fetchDsrPlacementCategories() = bd.fetchDsrPlacementCategories()

    fun addDsrPlacementCategory(name: String, onDone: (Boolean) -> Unit = {}) =
        bd.addDsrPlacementCategory(name, onDone)

    fun saveDsrVisit(request: DsrMarketVisitRequest, onSuccess: () -> Unit = {}) =
        bd.saveDsrVisit(request, onSuccess)

    fun updateDsrVisit(
        visitId: Long,
        request: DsrMarketVisitRequest,
        onSuccess: () -> Unit = {},
    ) = bd.updateDsrVisit(visitId, request, onSuccess)

    fun deleteDsrVisit(visitId: Long, visitDate: String? = null, onSuccess: () -> Unit = {}) =
        bd.deleteDsrVisit(visitId, visitDate, onSuccess)

    fun fetchDsrDrafts(date: String? = null) = bd.fetchDsrDrafts(date)

    fun fetchDsrOpenDays(date: String? = null) = bd.fetchDsrOpenDays(date)

    /**
     * The default onNeedConfirm drops the candidate list. Callers that leave it out get no chance
     * to pick a party match when bd asks for confirmation.
     */
    fun resolveDsrDraft(
        visitId: Long,
        body: DsrDraftResolveRequest,
        onNeedConfirm: (List<DsrPartyMatchCandidate>) -> Unit = {},
    ) = bd.resolveDsrDraft(visitId, body, onNeedConfirm) {}

    fun dayCloseDsr(date: String, onSuccess: () -> Unit = {}) =
        bd.dayCloseDsr(date, onSuccess)

    /**
     * Owner columns are left out of the export unless a caller asks for them.
     */
    fun exportDsrExcel(from: String, to: String, includeOwner: Boolean = false) =
        bd.exportDsrExcel(from, to, includeOwner)

    fun importDsrExcel(filePart: MultipartBody.Part) =
        bd.importDsrExcel(filePart)

    fun createDistributor(body: CreateDistributorRequest, onSuccess: () -> Unit = {}) =
        bd.createDistributor(body, onSuccess)

    fun loadDistributorForEdit(id: Long, onLoaded: (DistributorParty?) -> Unit) =
        bd.loadDistributorForEdit(id, onLoaded)

    fun clearScannedCard() = bd.clearScannedCard()

    /**
     * Every argument is passed by position, and most of them are String?. If this order drifts
     * from bd.createRetailer's parameters, swapped fields such as phone and phone2 or state and
     * pincode would still compile and be sent under the wrong names.
     */
    fun createRetailer(
        name: String,
        distributorId: Long?,
        contactPerson: String?,
        phone: String?,
        phone2: String?,
        email: String?,
        address: String?,
        location: String?,
        state: String?,
        pincode: String?,
        gst: String?,
        category: String?,
        onSuccess: () -> Unit = {},
    ) = bd.createRetailer(
        name, distributorId, contactPerson, phone, phone2, email, address, location,
        state, pincode, gst, category, onSuccess,
    )

    /**
     * Same positional hand-off as createRetailer, with id first. Keep the order matched to
     * bd.updateRetailer, because neighbouring String? fields can be swapped without a compile
     * error.
     */
    fun updateRetailer(
        id: Long,
        name: String,
        distributorId: Long?,
        contactPerson: String?,
        phone: String?,
        phone2: String?,
        email: String?,
        address: String?,
        location: String?,
        state: String?,
        pincode: String?,
        gst: String?,
        category: String?,
        onSuccess: () -> Unit = {},
    ) = bd.updateRetailer(
        id, name, distributorId, contactPerson, phone, phone2, email, address,
        location, state, pincode, gst, category, onSuccess,
    )

    fun updateDistributor(id: Long, body: CreateDistributorRequest, onSuccess: () -> Unit = {}) =
        bd.updateDistributor(id, body, onSuccess)

    fun setDistributorStatus(id: Long, status: String, onDone: ((Boolean) -> Unit)? = null) =
        bd.setDistributorStatus(id, status, onDone)

    // Facade that delegates party, call list, approach distributor, mail sync,
    // Google Drive, team duty and billing, and Hop document operations to feature view models.

    /**
     * kind goes through as given, and no value for it is checked here. onSuccess defaults to a
     * no-op, so callers may leave it out.
     */
    fun deleteParty(kind: String, id: Long, onSuccess: () -> Unit = {}) =
        bdOperations.deleteParty(kind, id, onSuccess)

    /**
     * The raw file bytes and filename go to the delegate unchanged, and kind is not checked here.
     */
    fun bulkUploadPartyMaster(kind: String, bytes: ByteArray, filename: String) =
        bdOperations.bulkUploadPartyMaster(kind, bytes, filename)

    /**
     * distributorId defaults to null, and null is passed straight to the delegate.
     */
    fun exportPartyMaster(kind: String, distributorId: Long? = null) =
        bdOperations.exportPartyMaster(kind, distributorId)

    fun clearPartyMasterExport() = bdOperations.clearPartyMasterExport()

    fun fetchCallListBatches() = bdOperations.fetchCallListBatches()

    fun uploadCallList(bytes: ByteArray, filename: String, title: String? = null) =
        bdOperations.uploadCallList(bytes, filename, title)

    fun openCallListBatch(batchId: Long) = bdOperations.openCallListBatch(batchId)

    fun closeCallListBatch() = bdOperations.closeCallListBatch()

    /**
     * Named arguments keep these five String? filters tied to the right delegate parameter even if
     * either parameter list is reordered.
     */
    fun setCallListFilters(state: String? = null, city: String? = null, district: String? = null, status: String? = null, q: String? = null) =
        bdOperations.setCallListFilters(state = state, city = city, district = district, status = status, q = q)

    fun updateCallListRow(
        rowId: Long,
        callStatus: String? = null,
        callStatuses: List<String>? = null,
        profileNotes: String? = null,
        brandsCarried: String? = null,
        dealsIn: String? = null,
        feedbackNote: String? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.updateCallListRow(
        rowId = rowId,
        callStatus = callStatus,
        callStatuses = callStatuses,
        profileNotes = profileNotes,
        brandsCarried = brandsCarried,
        dealsIn = dealsIn,
        feedbackNote = feedbackNote,
        onDone = onDone,
    )

    fun addCallListBrand(
        name: String,
        onDone: ((Boolean, List<String>?) -> Unit)? = null,
    ) = bdOperations.addCallListBrand(name, onDone)

    fun addCallListDeal(
        name: String,
        onDone: ((Boolean, List<String>?) -> Unit)? = null,
    ) = bdOperations.addCallListDeal(name, onDone)

    fun exportCallList(context: Context) = bdOperations.exportCallList(context)

    fun deleteCallListBatch(batchId: Long, onDone: ((Boolean) -> Unit)? = null) =
        bdOperations.deleteCallListBatch(batchId, onDone)

    fun fetchDailyRetailerQueue() = bdOperations.fetchDailyRetailerQueue()

    fun setDailyRetailerStatus(
        queueId: Long,
        status: String,
        qa: List<DailyRetailerQa>? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.setDailyRetailerStatus(
        queueId = queueId,
        status = status,
        qa = qa,
        onDone = onDone,
    )

    fun saveDailyRetailerAnswers(
        queueId: Long,
        qa: List<DailyRetailerQa>,
        onDone: ((Boolean) -> Unit)? = null,
    ) = bdOperations.saveDailyRetailerAnswers(queueId, qa, onDone)

    fun addDailyCallQuestion(question: String, onDone: ((Boolean) -> Unit)? = null) =
        bdOperations.addDailyCallQuestion(question, onDone)

    fun deleteDailyCallQuestion(questionId: Long, onDone: ((Boolean) -> Unit)? = null) =
        bdOperations.deleteDailyCallQuestion(questionId, onDone)

    fun fetchDailyCallArchive() = bdOperations.fetchDailyCallArchive()

    fun fetchDailyCallArchiveDay(date: String) = bdOperations.fetchDailyCallArchiveDay(date)

    fun clearDailyCallArchiveDay() = bdOperations.clearDailyCallArchiveDay()

    fun fetchApproachDistributors(query: String? = null) = bdOperations.fetchApproachDistributors(query)

    /**
     * Arguments go to the delegate by position, so this list must keep the delegate's parameter
     * order. Most of them are String?, so swapping two would still compile.
     */
    fun createApproachDistributor(
        firmName: String, ownerName: String?, contactNos: String?, cityArea: String?,
        location: String?, address: String?, monthlyHt: String?,
        mainCategories: List<String>, customerType: String?, onSuccess: () -> Unit = {},
    ) = bdOperations.createApproachDistributor(
        firmName, ownerName, contactNos, cityArea, location, address, monthlyHt,
        mainCategories, customerType, onSuccess,
    )

    /**
     * Positional forwarding here too: approachId comes first, then the same order as in
     * createApproachDistributor. The order must match the delegate's parameters.
     */
    fun updateApproachDistributor(
        approachId: Long, firmName: String, ownerName: String?, contactNos: String?,
        cityArea: String?, location: String?, address: String?, monthlyHt: String?,
        mainCategories: List<String>, customerType: String?, onSuccess: () -> Unit = {},
    ) = bdOperations.updateApproachDistributor(
        approachId, firmName, ownerName, contactNos, cityArea, location, address,
        monthlyHt, mainCategories, customerType, onSuccess,
    )

    fun deleteApproachDistributor(approachId: Long, onSuccess: () -> Unit = {}) =
        bdOperations.deleteApproachDistributor(approachId, onSuccess)

    fun confirmApproachDistributor(approachId: Long, onSuccess: () -> Unit = {}) =
        bdOperations.confirmApproachDistributor(approachId, onSuccess)

    fun addApproachDistributorNote(approachId: Long, text: String, onSuccess: () -> Unit = {}) =
        bdOperations.addApproachDistributorNote(approachId, text, onSuccess)

    /**
     * These properties are getters with no backing field. Each read returns the flow team exposes
     * at that moment, and nothing is cached here.
     */
    val dutyStatus: StateFlow<TeamDutyStatus?>
        get() = team.dutyStatus

    val isDutyLoading: StateFlow<Boolean>
        get() = team.isDutyLoading

    val isDutyActionLoading: StateFlow<Boolean>
        get() = team.isDutyActionLoading

    val dutyError: StateFlow<String?>
        get() = team.dutyError

    val teamLiveMembers: StateFlow<List<TeamLiveMember>>
        get() = team.liveMembers

    val isTeamLiveLoading: StateFlow<Boolean>
        get() = team.isLiveLoading

    val teamLiveError: StateFlow<String?>
        get() = team.liveError

    val teamLiveAvailable: StateFlow<Boolean>
        get() = team.liveAvailable

    val billingProducts: StateFlow<List<BillingProduct>>
        get() = team.billingProducts

    val billingEnabled: StateFlow<Boolean>
        get() = team.billingEnabled

    val billingMode: StateFlow<String?>
        get() = team.billingMode

    val billingConfig: StateFlow<BillingConfigStatus?>
        get() = team.billingConfig

    val isBillingLoading: StateFlow<Boolean>
        get() = team.isBillingLoading

    val billingError: StateFlow<String?>
        get() = team.billingError

    fun fetchTeamDutyStatus() = team.fetchDutyStatus()

    /**
     * Kotlin evaluates a default argument on each call, so every call without a body gets a new
     * TeamDutyLocationRequest().
     */
    fun startTeamDuty(body: TeamDutyLocationRequest = TeamDutyLocationRequest()) =
        team.startDuty(body)

    fun endTeamDuty(body: TeamDutyLocationRequest = TeamDutyLocationRequest()) =
        team.endDuty(body)

    fun fetchTeamLive() = team.fetchTeamLive()

    fun fetchBilling() = team.fetchBilling()

    fun fetchAskNexoraTroubleshoot() = cloud.fetchAskNexoraTroubleshoot()

    fun deleteAskNexoraTroubleshoot(id: Long) = cloud.deleteAskNexoraTroubleshoot(id)

    fun exportAskNexoraTroubleshoot() = cloud.exportAskNexoraTroubleshoot()

    fun clearMailSyncOauthUrl() = cloud.clearMailSyncOauthUrl()

    fun fetchMailSyncStatus() = cloud.fetchMailSyncStatus()

    fun connectMailSync() = cloud.connectMailSync()

    fun disconnectMailSync() = cloud.disconnectMailSync()

    /**
     * resetHistory is false unless the caller asks for it.
     */
    fun pollMailSyncNow(resetHistory: Boolean = false) = cloud.pollMailSyncNow(resetHistory)

    fun fetchMailSyncLog() = cloud.fetchMailSyncLog()

    fun fetchMailSyncPending() = cloud.fetchMailSyncPending()

    fun fetchMailSyncPickerDistributors() = cloud.fetchMailSyncPickerDistributors()

    fun confirmMailSyncPending(id: Long, distributorId: Long) =
        cloud.confirmMailSyncPending(id, distributorId)

    fun rejectMailSyncPending(id: Long) = cloud.rejectMailSyncPending(id)

    fun clearGdriveOauthUrl() = cloud.clearGdriveOauthUrl()

    fun fetchGoogleDriveStatus() = cloud.fetchGoogleDriveStatus()

    fun onReturnedFromGoogleDrive() = cloud.onReturnedFromGoogleDrive()

    fun connectGoogleDrive() = cloud.connectGoogleDrive()

    fun disconnectGoogleDrive() = cloud.disconnectGoogleDrive()

    /**
     * showOverlay defaults to false, so a plain refresh passes false to the delegate.
     */
    fun fetchGdriveFiles(showOverlay: Boolean = false) = cloud.fetchGdriveFiles(showOverlay)

    fun ensureGdriveFilesLoaded() = cloud.ensureGdriveFilesLoaded()

    fun syncGdriveFiles() = cloud.syncGdriveFiles()

    fun previewGdriveFile(context: Context, file: StorageIndexedFile) = cloud.previewGdriveFile(context, file)

    /**
     * The preview's PDF file is deleted only when deletePdfFile is true. By default it is left in
     * place.
     */
    fun clearGdrivePreview(deletePdfFile: Boolean = false) = cloud.clearGdrivePreview(deletePdfFile)

    fun downloadGdriveFile(context: Context, file: StorageIndexedFile) = cloud.downloadGdriveFile(context, file)

    fun openGdriveFileExternally(context: Context, file: StorageIndexedFile) = cloud.openGdriveFileExternally(context, file)

    fun uploadGdriveCatalogue(context: Context, uri: Uri) = cloud.uploadGdriveCatalogue(context, uri)

    /**
     * The suspend wrappers from here down must be called from a coroutine. They finish only when
     * the delegate's call finishes.
     */
    suspend fun resolvedBootVolumePercent(): Int = session.resolvedBootVolumePercent()

    suspend fun scanVisitingCard(bytes: ByteArray): VisitingCardFields? =
        bdOperations.scanVisitingCard(bytes)

    suspend fun scanVisitingDocumentFile(file: File) = bdOperations.scanVisitingDocumentFile(file)

    suspend fun fetchHopPartyDocument(partyTxnId: Long) = hop.fetchHopPartyDocument(partyTxnId)
    suspend fun createHopDocument(request: HopCreateDocumentRequest) =
        hop.createHopDocument(request)
    suspend fun updateHopDocument(partyTxnId: Long, request: HopCreateDocumentRequest) =
        hop.updateHopDocument(partyTxnId, request)
    /**
     * This uses a block body, so it returns Unit and drops whatever hop.deleteHopPartyDocument
     * yields. The other Hop wrappers use expression bodies and pass the delegate's result through.
     * revision stays null unless the caller supplies one.
     */
    suspend fun deleteHopPartyDocument(partyTxnId: Long, revision: Long? = null) {
        hop.deleteHopPartyDocument(partyTxnId, revision)
    }
    /**
     * Either id may be null. Both are passed through unchanged, so hop decides which one is used.
     */
    suspend fun downloadHopDocPdfBytes(partyTxnId: Long?, sourceTxnId: Long?) =
        hop.downloadHopDocPdfBytes(partyTxnId, sourceTxnId)
    suspend fun fetchHopNextDocNumber(txnType: Int, txnDate: String) =
        hop.fetchHopNextDocNumber(txnType, txnDate)
    suspend fun saveHopFirmProfile(profile: HopFirmProfile) = hop.saveHopFirmProfile(profile)

    /**
     * The NexoraAuthCoordinator members all forward to session, so this class keeps no token or
     * auth state of its own.
     */
    override fun storeAuthTokens(accessToken: String, refreshToken: String) =
        session.storeAuthTokens(accessToken, refreshToken)

    override fun getValidAccessToken(): String? = session.getValidAccessToken()

    override fun clearAuthState(clearStoredTokens: Boolean) = session.clearAuthState(clearStoredTokens)

    /**
     * The Boolean is passed back exactly as session returns it. This class adds no fallback when
     * the restore is reported as failed.
     */
    override fun restoreBackupAuthForAutoDownload(context: Context): Boolean =
        session.restoreBackupAuthForAutoDownload(context)

    override fun clearAutoDownloadBackupAuth(context: Context) =
        session.clearAutoDownloadBackupAuth(context)
}
