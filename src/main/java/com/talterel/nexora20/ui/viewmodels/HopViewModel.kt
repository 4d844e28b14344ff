package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.AmUploadPrompt
import com.talterel.nexora20.data.model.ArticleMaster
import com.talterel.nexora20.data.model.ArticlePriceHistoryEntry
import com.talterel.nexora20.data.model.ArticleSeasonSnapshot
import com.talterel.nexora20.data.model.AskNexoraTurn
import com.talterel.nexora20.data.model.CiDistributorOverview
import com.talterel.nexora20.data.model.CompanyProfileData
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.DocPreview
import com.talterel.nexora20.data.model.GlobalSearchResults
import com.talterel.nexora20.data.model.fetchGlobalSearchResponse
import com.talterel.nexora20.data.model.fetchOrderDetailResponse
import com.talterel.nexora20.data.model.loadCiDistributorDetails
import com.talterel.nexora20.data.model.HoPSnapshot
import com.talterel.nexora20.data.model.HopBalanceSheet
import com.talterel.nexora20.data.model.HopBankAccountsPayload
import com.talterel.nexora20.data.model.HopBankEntry
import com.talterel.nexora20.data.model.HopBooksReportMeta
import com.talterel.nexora20.data.model.HopCheque
import com.talterel.nexora20.data.model.HopCommissionInvoice
import com.talterel.nexora20.data.model.HopComplaint
import com.talterel.nexora20.data.model.HopDispatch
import com.talterel.nexora20.data.model.HopFabricBank
import com.talterel.nexora20.data.model.HopFirmProfile
import com.talterel.nexora20.data.model.HopGstHsnReport
import com.talterel.nexora20.data.model.HopGstr1Report
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.data.model.HopNamedMaster
import com.talterel.nexora20.data.model.HopOverdueBillsData
import com.talterel.nexora20.data.model.HopProduct
import com.talterel.nexora20.data.model.HopProfitLoss
import com.talterel.nexora20.data.model.HopRateCompareData
import com.talterel.nexora20.data.model.HopReorderData
import com.talterel.nexora20.data.model.HopReportBundle
import com.talterel.nexora20.data.model.HopReportCustomer
import com.talterel.nexora20.data.model.HopSample
import com.talterel.nexora20.data.model.HopTrialBalance
import com.talterel.nexora20.data.model.OrderLifecycleDetail
import com.talterel.nexora20.data.model.PartyTransaction
import com.talterel.nexora20.data.model.SaleInvoice
import com.talterel.nexora20.data.model.SalesOrder
import com.talterel.nexora20.data.model.UserProfileData
import com.talterel.nexora20.data.model.VyaparImportApplyData
import com.talterel.nexora20.data.model.VyaparImportPreviewData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import com.talterel.nexora20.data.model.ApiResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import android.util.Log
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import com.talterel.nexora20.data.repository.AuthRepository
import java.util.concurrent.CancellationException
import com.talterel.nexora20.util.withColdStartRetry
import com.google.gson.Gson
import com.talterel.nexora20.data.model.HopPartyDupConfirmBody
import com.talterel.nexora20.data.model.HopPartySaveRequest
import com.talterel.nexora20.data.model.HopPartySaveResult
import com.talterel.nexora20.data.model.HopGstinLookup
import com.talterel.nexora20.data.model.HopPartyDupCheckRequest
import com.talterel.nexora20.data.model.HopPartyDupMatch
import com.talterel.nexora20.data.model.HopCreateDocumentData
import com.talterel.nexora20.data.model.HopCreateDocumentRequest
import com.talterel.nexora20.data.model.HopPartyDocumentEditData
import kotlinx.coroutines.flow.asStateFlow
import androidx.lifecycle.ViewModel
import com.talterel.nexora20.data.model.HopExpenseCategory
import com.talterel.nexora20.data.model.HopOpenBill
import okhttp3.MultipartBody
import com.talterel.nexora20.data.model.HopLoanAccount
import com.talterel.nexora20.data.model.HopPrintTheme
import com.talterel.nexora20.data.model.HopPrintThemeData
import com.talterel.nexora20.data.model.HopRecycleBinData
import com.talterel.nexora20.data.model.HopFinancialYear
import com.talterel.nexora20.data.model.HopFixedAsset
import com.talterel.nexora20.data.model.HopBankEntryRequest
import com.talterel.nexora20.data.model.HopCreateBankAccountRequest
import com.talterel.nexora20.data.model.HopSuggestRateData
import com.talterel.nexora20.data.model.HopCreateDispatchRequest
import com.talterel.nexora20.data.model.HopCreateProductRequest
import com.talterel.nexora20.data.model.HopCreateSampleRequest
import com.talterel.nexora20.data.model.HopStockJournalRequest
import com.talterel.nexora20.data.model.HopCreateComplaintRequest
import com.talterel.nexora20.data.model.HopCreateOrderRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.talterel.nexora20.data.model.ArticleMasterManualCreateRequest
import com.talterel.nexora20.data.model.ArticleMasterUploadResponse
import com.talterel.nexora20.data.model.SaveCompanyProfileRequest
import com.talterel.nexora20.data.model.UpdateUserProfileRequest


/**
 * Holds the state behind the HOP screens. Each private MutableStateFlow is written only inside
 * this class, and the public StateFlow beside it is the read-only view the UI collects. Every flow
 * starts empty, null, false or at a default, so screens can draw before any load finishes. The
 * upload bytes, counters and search job are plain fields rather than flows, so changing them
 * notifies no collector and has no synchronization. openedRevision is a ConcurrentHashMap, which
 * allows concurrent access but rejects null keys and values.
 *
 * Holds the screen state as StateFlows. Every coroutine it starts runs in the scope supplied by
 * deps, so their lifetime follows that scope rather than this class.
 *
 * Holds Hop screen state as read-only StateFlows backed by private mutable flows, and launches its
 * work in deps.scope.
 *
 * Each fetch writes only its own state flow, so one failing load leaves the last values of the
 * others untouched.
 *
 * Each register has its own loading and error flow, so one failed load does not clear or block the
 * others.
 */
class HopViewModel(
    internal val deps: NexoraViewModelDeps
) {
    /**
     * Null means no snapshot has been stored yet, which is different from a loaded but empty one.
     */
    private val _snapshot = MutableStateFlow<HoPSnapshot?>(null)
    /**
     * Each public flow is the same object as its private backing field, typed read-only.
     * Collectors see every emission but cannot set values without a cast.
     */
    val snapshot: StateFlow<HoPSnapshot?> = _snapshot

    private val _isSnapshotLoading = MutableStateFlow(false)
    val isSnapshotLoading: StateFlow<Boolean> = _isSnapshotLoading

    /**
     * Null means no error. It is a separate flow from the snapshot, so an error can sit beside an
     * older snapshot that is still held.
     */
    private val _snapshotError = MutableStateFlow<String?>(null)
    val snapshotError: StateFlow<String?> = _snapshotError

    /**
     * Internal rather than private, so other code in this module can write the company profile
     * directly. Every other flow here is private and can be written only inside this class.
     */
    internal val _companyProfile = MutableStateFlow<CompanyProfileData?>(null)
    val companyProfile: StateFlow<CompanyProfileData?> = _companyProfile

    // --- Global search ---
    private val _globalSearchQuery = MutableStateFlow("")
    val globalSearchQuery: StateFlow<String> = _globalSearchQuery
    /**
     * Starts as an empty GlobalSearchResults rather than null, so the UI can read the results
     * without a null check.
     */
    private val _globalSearchResults = MutableStateFlow(GlobalSearchResults())
    val globalSearchResults: StateFlow<GlobalSearchResults> = _globalSearchResults
    // ---- Global search and Ask Nexora ----
    private val _isGlobalSearching = MutableStateFlow(false)
    val isGlobalSearching: StateFlow<Boolean> = _isGlobalSearching
    private val _globalSearchError = MutableStateFlow<String?>(null)
    val globalSearchError: StateFlow<String?> = _globalSearchError
    /**
     * Null until a search job is stored. It is a plain field, so replacing it emits nothing to the
     * UI.
     */
    private var globalSearchJob: Job? = null

    // --- Ask Nexora chat ---
    /**
     * Turns build up here across asks, and only logout empties the list.
     */
    private val _askNexoraTurns = MutableStateFlow<List<AskNexoraTurn>>(emptyList())
    val askNexoraTurns: StateFlow<List<AskNexoraTurn>> = _askNexoraTurns
    private val _isAskNexoraLoading = MutableStateFlow(false)
    val isAskNexoraLoading: StateFlow<Boolean> = _isAskNexoraLoading
    private val _askNexoraError = MutableStateFlow<String?>(null)
    val askNexoraError: StateFlow<String?> = _askNexoraError
    /**
     * A plain counter that the UI cannot observe. It is kept next to the last query, and neither
     * one is exposed.
     */
    private var askNexoraSeq = 0L
    private var lastAskNexoraQuery: String? = null

    // --- Order detail ---
    private val _orderDetail = MutableStateFlow<OrderLifecycleDetail?>(null)
    val orderDetail: StateFlow<OrderLifecycleDetail?> = _orderDetail
    private val _ciDistributorOverview = MutableStateFlow<CiDistributorOverview?>(null)
    val ciDistributorOverview: StateFlow<CiDistributorOverview?> = _ciDistributorOverview
    private val _ciDistributorOverviewError = MutableStateFlow<String?>(null)
    val ciDistributorOverviewError: StateFlow<String?> = _ciDistributorOverviewError
    /**
     * The whole upload is held in memory as one ByteArray, along with its filename, category,
     * season tag and conflict JSON, until these fields are replaced. None of them can be observed.
     */
    private var amUploadBytes: ByteArray? = null
    private var amUploadFilename: String? = null
    private var amUploadCategory: String? = null
    private var amUploadSeasonTag: String? = null
    /** JSON string sent as the conflict_resolutions form field. */
    private var amConflictResolutionsJson: String? = null

    // Customers, invoices and sales orders, each with its own loading and error state.
    private val _customers = MutableStateFlow<List<Customer>>(emptyList())
    /**
     * StateFlow skips a value that equals the current one. Lists compare by their elements, so
     * assigning an equal list does not emit again to collectors.
     */
    val customers: StateFlow<List<Customer>> = _customers
    /**
     * This has the same element type as hopLedgerRows but is a separate flow, so a ledger load
     * leaves this list unchanged.
     */
    private val _invoices = MutableStateFlow<List<SaleInvoice>>(emptyList())
    val invoices: StateFlow<List<SaleInvoice>> = _invoices
    private val _orders = MutableStateFlow<List<SalesOrder>>(emptyList())
    val orders: StateFlow<List<SalesOrder>> = _orders
    /**
     * Customers, invoices and orders each keep their own loading and error flows, so one list can
     * fail while the others still load.
     */
    private val _isHopCustomersLoading = MutableStateFlow(false)
    val isHopCustomersLoading: StateFlow<Boolean> = _isHopCustomersLoading
    private val _isHopInvoicesLoading = MutableStateFlow(false)
    val isHopInvoicesLoading: StateFlow<Boolean> = _isHopInvoicesLoading
    private val _isHopOrdersLoading = MutableStateFlow(false)
    val isHopOrdersLoading: StateFlow<Boolean> = _isHopOrdersLoading
    private val _hopCustomersError = MutableStateFlow<String?>(null)
    val hopCustomersError: StateFlow<String?> = _hopCustomersError
    private val _hopInvoicesError = MutableStateFlow<String?>(null)
    val hopInvoicesError: StateFlow<String?> = _hopInvoicesError
    private val _hopOrdersError = MutableStateFlow<String?>(null)
    val hopOrdersError: StateFlow<String?> = _hopOrdersError

    // Invoice ledger rows for the selected ledger kind, with their own loading and error state.
    private val _hopLedgerRows = MutableStateFlow<List<SaleInvoice>>(emptyList())
    val hopLedgerRows: StateFlow<List<SaleInvoice>> = _hopLedgerRows
    private val _isHopLedgerLoading = MutableStateFlow(false)
    val isHopLedgerLoading: StateFlow<Boolean> = _isHopLedgerLoading
    private val _hopLedgerError = MutableStateFlow<String?>(null)
    val hopLedgerError: StateFlow<String?> = _hopLedgerError
    /**
     * Null until a kind is set. hopLedgerRows holds SaleInvoice entries whatever the kind.
     */
    private val _hopLedgerKind = MutableStateFlow<HopLedgerKind?>(null)
    val hopLedgerKind: StateFlow<HopLedgerKind?> = _hopLedgerKind

    // HOP module data; the modules share one loading and error state.
    private val _hopProducts = MutableStateFlow<List<HopProduct>>(emptyList())
    val hopProducts: StateFlow<List<HopProduct>> = _hopProducts
    private val _hopBankAccounts = MutableStateFlow<HopBankAccountsPayload?>(null)
    val hopBankAccounts: StateFlow<HopBankAccountsPayload?> = _hopBankAccounts
    private val _hopBooksCatalog = MutableStateFlow<List<HopBooksReportMeta>>(emptyList())
    val hopBooksCatalog: StateFlow<List<HopBooksReportMeta>> = _hopBooksCatalog
    private val _hopOverdueBills = MutableStateFlow<HopOverdueBillsData?>(null)
    val hopOverdueBills: StateFlow<HopOverdueBillsData?> = _hopOverdueBills
    private val _hopStockReorder = MutableStateFlow<HopReorderData?>(null)
    val hopStockReorder: StateFlow<HopReorderData?> = _hopStockReorder
    private val _hopItemCategories = MutableStateFlow<List<HopNamedMaster>>(emptyList())
    val hopItemCategories: StateFlow<List<HopNamedMaster>> = _hopItemCategories
    private val _hopUnits = MutableStateFlow<List<HopNamedMaster>>(emptyList())
    val hopUnits: StateFlow<List<HopNamedMaster>> = _hopUnits
    private val _hopCheques = MutableStateFlow<List<HopCheque>>(emptyList())
    val hopCheques: StateFlow<List<HopCheque>> = _hopCheques
    /**
     * Starts as an empty list, so collectors cannot tell an unset value from an empty result.
     * hopStock behaves the same.
     */
    private val _hopBankEntries = MutableStateFlow<List<HopBankEntry>>(emptyList())
    val hopBankEntries: StateFlow<List<HopBankEntry>> = _hopBankEntries
    /**
     * Separate from hopProducts although both hold HopProduct, so updating one leaves the other
     * unchanged.
     */
    private val _hopStock = MutableStateFlow<List<HopProduct>>(emptyList())
    val hopStock: StateFlow<List<HopProduct>> = _hopStock
    /** HOP module: orders, complaints, GST/HSN & ledger reports. */
    private val _hopGstHsn = MutableStateFlow<HopGstHsnReport?>(null)
    val hopGstHsn: StateFlow<HopGstHsnReport?> = _hopGstHsn
    private val _hopGstr1 = MutableStateFlow<HopGstr1Report?>(null)
    val hopGstr1: StateFlow<HopGstr1Report?> = _hopGstr1
    private val _hopTrialBalance = MutableStateFlow<HopTrialBalance?>(null)
    val hopTrialBalance: StateFlow<HopTrialBalance?> = _hopTrialBalance
    private val _hopProfitLoss = MutableStateFlow<HopProfitLoss?>(null)
    val hopProfitLoss: StateFlow<HopProfitLoss?> = _hopProfitLoss
    private val _hopBalanceSheet = MutableStateFlow<HopBalanceSheet?>(null)
    val hopBalanceSheet: StateFlow<HopBalanceSheet?> = _hopBalanceSheet
    private val _hopSamples = MutableStateFlow<List<HopSample>>(emptyList())
    val hopSamples: StateFlow<List<HopSample>> = _hopSamples
    private val _hopDispatches = MutableStateFlow<List<HopDispatch>>(emptyList())
    val hopDispatches: StateFlow<List<HopDispatch>> = _hopDispatches
    private val _hopComplaints = MutableStateFlow<List<HopComplaint>>(emptyList())
    val hopComplaints: StateFlow<List<HopComplaint>> = _hopComplaints
    /**
     * Vendors reuse the Customer type.
     */
    private val _hopVendors = MutableStateFlow<List<Customer>>(emptyList())
    val hopVendors: StateFlow<List<Customer>> = _hopVendors
    private val _hopReport = MutableStateFlow<HopReportBundle?>(null)
    val hopReport: StateFlow<HopReportBundle?> = _hopReport
    private val _hopCustomerDash = MutableStateFlow<List<HopReportCustomer>>(emptyList())
    val hopCustomerDash: StateFlow<List<HopReportCustomer>> = _hopCustomerDash
    private val _hopRateCompare = MutableStateFlow<HopRateCompareData?>(null)
    val hopRateCompare: StateFlow<HopRateCompareData?> = _hopRateCompare
    /**
     * One flag and one error cover every module flow above. A screen reading them cannot tell
     * which module is loading or which one failed.
     */
    private val _isHopModuleLoading = MutableStateFlow(false)
    val isHopModuleLoading: StateFlow<Boolean> = _isHopModuleLoading
    private val _hopModuleError = MutableStateFlow<String?>(null)
    val hopModuleError: StateFlow<String?> = _hopModuleError
    private val _hopFabricBank = MutableStateFlow<HopFabricBank?>(null)
    val hopFabricBank: StateFlow<HopFabricBank?> = _hopFabricBank
    /**
     * Kept apart from isHopModuleLoading, so a wipe and a module load show separate busy states.
     */
    private val _isHopWipeBusy = MutableStateFlow(false)
    val isHopWipeBusy: StateFlow<Boolean> = _isHopWipeBusy

    // --- Customer detail screen ---
    // The selected party, its ledger and the document preview.
    private val _selectedCustomer = MutableStateFlow<Customer?>(null)
    val selectedCustomer: StateFlow<Customer?> = _selectedCustomer
    private val _isCustomerDetailLoading = MutableStateFlow(false)
    val isCustomerDetailLoading: StateFlow<Boolean> = _isCustomerDetailLoading
    private val _partyLedger = MutableStateFlow<List<PartyTransaction>>(emptyList())
    val partyLedger: StateFlow<List<PartyTransaction>> = _partyLedger
    private val _partyLedgerError = MutableStateFlow<String?>(null)
    val partyLedgerError: StateFlow<String?> = _partyLedgerError
    private val _isPartyLedgerLoading = MutableStateFlow(false)
    val isPartyLedgerLoading: StateFlow<Boolean> = _isPartyLedgerLoading
    private val _docPreview = MutableStateFlow<DocPreview?>(null)
    val docPreview: StateFlow<DocPreview?> = _docPreview
    private val _docPreviewError = MutableStateFlow<String?>(null)
    val docPreviewError: StateFlow<String?> = _docPreviewError
    private val _isDocPreviewLoading = MutableStateFlow(false)
    val isDocPreviewLoading: StateFlow<Boolean> = _isDocPreviewLoading

    // Article master list, the edit permission flag, and their loading and error state.
    private val _articles = MutableStateFlow<List<ArticleMaster>>(emptyList())
    val articles: StateFlow<List<ArticleMaster>> = _articles
    /**
     * Defaults to false, so any screen that gates editing on this flag starts read-only.
     */
    private val _articlesCanEdit = MutableStateFlow<Boolean>(false)
    val articlesCanEdit: StateFlow<Boolean> = _articlesCanEdit
    private val _isArticlesLoading = MutableStateFlow<Boolean>(false)
    val isArticlesLoading: StateFlow<Boolean> = _isArticlesLoading
    private val _articlesError = MutableStateFlow<String?>(null)
    val articlesError: StateFlow<String?> = _articlesError

    // --- Article detail screen: the selected article, its price history and season snapshots.
    private val _selectedArticle = MutableStateFlow<ArticleMaster?>(null)
    val selectedArticle: StateFlow<ArticleMaster?> = _selectedArticle
    private val _articlePriceHistory = MutableStateFlow<List<ArticlePriceHistoryEntry>>(emptyList())
    val articlePriceHistory: StateFlow<List<ArticlePriceHistoryEntry>> = _articlePriceHistory
    private val _articleSeasonSnapshots = MutableStateFlow<List<ArticleSeasonSnapshot>>(emptyList())
    val articleSeasonSnapshots: StateFlow<List<ArticleSeasonSnapshot>> = _articleSeasonSnapshots
    private val _isArticleDetailLoading = MutableStateFlow<Boolean>(false)
    val isArticleDetailLoading: StateFlow<Boolean> = _isArticleDetailLoading
    /**
     * Upload progress is tracked apart from isArticleDetailLoading, so an upload and a detail load
     * can be shown independently.
     */
    private val _isAmUploading = MutableStateFlow<Boolean>(false)
    val isAmUploading: StateFlow<Boolean> = _isAmUploading

    // Manual AM entry.
    private val _isManualAmSaving = MutableStateFlow(false)
    val isManualAmSaving: StateFlow<Boolean> = _isManualAmSaving
    private val _manualAmError = MutableStateFlow<String?>(null)
    val manualAmError: StateFlow<String?> = _manualAmError

    // Prompt from the last AM upload attempt, null when none is pending.
    private val _amUploadPrompt = MutableStateFlow<AmUploadPrompt?>(null)
    val amUploadPrompt: StateFlow<AmUploadPrompt?> = _amUploadPrompt
    private val _articleDetailError = MutableStateFlow<String?>(null)
    val articleDetailError: StateFlow<String?> = _articleDetailError

    // Firm profile with its own loading state.
    private val _hopFirmProfile = MutableStateFlow<HopFirmProfile?>(null)
    val hopFirmProfile: StateFlow<HopFirmProfile?> = _hopFirmProfile
    private val _isHopFirmProfileLoading = MutableStateFlow(false)
    val isHopFirmProfileLoading: StateFlow<Boolean> = _isHopFirmProfileLoading

    // Editable user profile with its own load, save and error state.
    private val _userProfile = MutableStateFlow<UserProfileData?>(null)
    val userProfile: StateFlow<UserProfileData?> = _userProfile
    internal val _isProfileLoading = MutableStateFlow(false)
    val isProfileLoading: StateFlow<Boolean> = _isProfileLoading
    private val _isProfileSaving = MutableStateFlow(false)
    val isProfileSaving: StateFlow<Boolean> = _isProfileSaving
    private val _profileError = MutableStateFlow<String?>(null)
    val profileError: StateFlow<String?> = _profileError

    // Company profile loading state.
    private val _isCompanyLoading = MutableStateFlow(false)
    val isCompanyLoading: StateFlow<Boolean> = _isCompanyLoading

    // Vyapar import.
    private val _vyaparImportPreview = MutableStateFlow<VyaparImportPreviewData?>(null)
    val vyaparImportPreview: StateFlow<VyaparImportPreviewData?> = _vyaparImportPreview
    private val _vyaparImportFileName = MutableStateFlow<String?>(null)
    val vyaparImportFileName: StateFlow<String?> = _vyaparImportFileName
    private val _isVyaparImportBusy = MutableStateFlow(false)
    val isVyaparImportBusy: StateFlow<Boolean> = _isVyaparImportBusy
    /**
     * Null when there is no message. It is set separately from isVyaparImportBusy, so the busy
     * flag can be true while this is still null.
     */
    private val _vyaparImportBusyMessage = MutableStateFlow<String?>(null)
    val vyaparImportBusyMessage: StateFlow<String?> = _vyaparImportBusyMessage
    private val _vyaparImportApplyResult = MutableStateFlow<VyaparImportApplyData?>(null)
    val vyaparImportApplyResult: StateFlow<VyaparImportApplyData?> = _vyaparImportApplyResult
    /**
     * The chosen import file is kept in memory here, outside any flow. Only its name is exposed,
     * through vyaparImportFileName.
     */
    private var vyaparImportFileBytes: ByteArray? = null

    // Revision last seen per opened record.
    // Revision recorded when a document is fetched for editing. Sent back on an update
    // where the request carries no expected revision; cleared on a successful update.
    private val openedRevision = ConcurrentHashMap<Long, Long>()

    // Commission invoices.
    private val _hopCommissionInvoices = MutableStateFlow<List<HopCommissionInvoice>>(emptyList())
    val hopCommissionInvoices: StateFlow<List<HopCommissionInvoice>> = _hopCommissionInvoices

    // --- Order detail screen ---
    private val _isOrderDetailLoading = MutableStateFlow<Boolean>(false)
    val isOrderDetailLoading: StateFlow<Boolean> = _isOrderDetailLoading
    private val _orderDetailError = MutableStateFlow<String?>(null)
    val orderDetailError: StateFlow<String?> = _orderDetailError
    /**
     * Loading flag for ciDistributorOverview. Its data and error flows are declared with the order
     * detail state further up.
     */
    private val _isCiDistributorOverviewLoading = MutableStateFlow<Boolean>(false)
    val isCiDistributorOverviewLoading: StateFlow<Boolean> = _isCiDistributorOverviewLoading

    /**
     * Resets every held upload field together, so a later upload cannot mix in the bytes,
     * filename, category, season tag or conflict resolutions of an earlier one. The prompt and
     * busy flag are cleared as well.
     */
    fun clearAmUploadSession() {
        amUploadBytes = null
        amUploadFilename = null
        amUploadCategory = null
        amUploadSeasonTag = null
        amConflictResolutionsJson = null
        _amUploadPrompt.value = null
        _isAmUploading.value = false
    }

    /**
     * Wraps a string as a text/plain request body. "text/plain" always parses, so the media type
     * is never null here.
     */
    private fun foPlainPart(value: String): RequestBody =
        value.toRequestBody("text/plain".toMediaTypeOrNull())

    /**
     * Each call starts a new coroutine. Overlapping calls are not cancelled, so whichever finishes
     * last sets the final snapshot, error and loading state.
     */
    fun fetchHoPSnapshot(providedToken: String? = null, showWakeUi: Boolean = true) {
        deps.scope.launch {
            _isSnapshotLoading.value = true
            // Clearing the error at the start keeps a message from an earlier attempt from showing
            // during or after a new one.
            _snapshotError.value = null
            try {
                // An explicitly passed token wins; otherwise the stored access token is read once.
                // With neither, the request is never sent.
                val token =
                    providedToken ?: deps.tokenManager.accessToken.first() ?: run {
                        _snapshotError.value = "Not logged in"
                        // Returning here still runs the finally block, so the loading flag is
                        // cleared even when no token is found.
                        return@launch
                    }
                val response = deps.apiWithWakeRetry(showWakeUi) {
                    requestHoPSnapshot(token)
                }
                if (response.isSuccessful) {
                    val body: ApiResponse<HoPSnapshot>? = response.body()
                    // Only a successful body replaces the snapshot. Every failure path sets an
                    // error and leaves the last loaded snapshot in place.
                    if (body != null && body.success) _snapshot.value = body.data
                    else _snapshotError.value = body?.error?.message ?: "Server Error"
                } else {
                    // A non-2xx reply reports just its HTTP status, for example "Sync Error: 401",
                    // without reading the error body.
                    _snapshotError.value = "Sync Error: ${response.code()}"
                }
            } catch (e: Exception) {
                // Any exception, including one raised by the token read or the wake-retry wrapper,
                // ends up here; its message is shown if present.
                _snapshotError.value = e.message ?: "Unable to load snapshot"
            } finally {
                _isSnapshotLoading.value = false
            }
        }
    }

    fun preloadHopDashboard(showWakeUi: Boolean = true) {
        // The snapshot fetch runs in its own coroutine and is not awaited, so the follow-up calls
        // below start whether it succeeds or fails.
        fetchHoPSnapshot(showWakeUi = showWakeUi)
        // Follow-up lists load one after another with short pauses, without wake UI.
        deps.scope.launch {
            // Orders are requested no sooner than 850 ms after this call (350 + 250 + 250).
            delay(350)
            fetchCustomers(showWakeUi = false)
            delay(250)
            fetchInvoices(showWakeUi = false)
            delay(250)
            fetchOrders(showWakeUi = false)
        }
    }

    /**
     * Clears only the apply result. The preview, file name and held bytes stay, so the same import
     * remains loaded.
     */
    fun clearVyaparImportApplyResult() {
        _vyaparImportApplyResult.value = null
    }

    /**
     * Full reset of the import flow. It also forces the busy flag and message off, so a screen
     * left mid-operation does not come back showing a spinner.
     */
    fun clearVyaparImportState() {
        _vyaparImportPreview.value = null
        _vyaparImportFileName.value = null
        vyaparImportFileBytes = null
        _isVyaparImportBusy.value = false
        _vyaparImportBusyMessage.value = null
        _vyaparImportApplyResult.value = null
    }

    // ── Vyapar backup import ─────────────────────────────────────────────────
    fun setVyaparImportFile(bytes: ByteArray, filename: String) {
        vyaparImportFileBytes = bytes
        _vyaparImportFileName.value = filename
        // The old preview described the previous file, so it is dropped; the last apply result
        // stays.
        _vyaparImportPreview.value = null
    }

    fun previewVyaparImport() {
        // Read before launching, so choosing another file while a request runs does not change
        // what this request sends.
        val bytes = vyaparImportFileBytes
        if (bytes == null) {
            deps.showSnackbar("Select a .vyb or .vyp backup first")
            return
        }
        val filename = _vyaparImportFileName.value ?: "backup.vyb"
        deps.scope.launch {
            _isVyaparImportBusy.value = true
            _vyaparImportBusyMessage.value = "Scanning backup…"
            try {
                // Without a token there is nothing to send; the busy state is still cleared.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.repository.previewVyaparImport(token, bytes, filename)
                // Both checks must pass: a 2xx response whose body has success false still counts
                // as a failure.
                if (resp.isSuccessful && resp.body()?.success == true) {
                    _vyaparImportPreview.value = resp.body()?.data
                } else {
                    // The server's own error message wins over the generic HTTP text.
                    deps.showSnackbar(resp.body()?.error?.message ?: plainHttpError("Preview failed", resp))
                }
            } catch (e: Exception) { deps.showSnackbar(e.message ?: "Preview failed — check connection and retry") }
            finally {
                _isVyaparImportBusy.value = false
                _vyaparImportBusyMessage.value = null
            }
        }
    }

    fun applyVyaparImport() {
        val bytes = vyaparImportFileBytes
        if (bytes == null) {
            deps.showSnackbar("Select a backup file first")
            return
        }
        val filename = _vyaparImportFileName.value ?: "backup.vyb"
        deps.scope.launch {
            _isVyaparImportBusy.value = true
            _vyaparImportBusyMessage.value = "Importing… large backups can take a few minutes"
            try {
                // Without a token there is nothing to send; the busy state is still cleared.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.repository.applyVyaparImport(token, bytes, filename)
                if (resp.isSuccessful && resp.body()?.success == true) {
                    val data = resp.body()?.data
                    _vyaparImportApplyResult.value = data
                    deps.showSnackbar(
                        buildString {
                            append("Import done")
                            // Null counts are skipped, e.g. customers 3, invoices null, txns 12
                            // gives "Import done · customers +3 · txns +12".
                            data?.customersCreated?.let { append(" · customers +$it") }
                            data?.invoicesCreated?.let { append(" · invoices +$it") }
                            data?.partyTxnsCreated?.let { append(" · txns +$it") }
                        }
                    )
                    // The import can add customers, invoices and party transactions, so these
                    // views are reloaded without the wake UI.
                    fetchHoPSnapshot(showWakeUi = false)
                    fetchCustomers(false)
                    fetchInvoices(false)
                    fetchOrders(false)
                } else {
                    deps.showSnackbar(
                        resp.body()?.error?.message
                            ?: plainHttpError("Import failed", resp),
                    )
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Import failed — wait a minute and retry once")
            } finally {
                // Runs on success, failure, exception and the missing-token return, so the busy
                // state is always cleared.
                _isVyaparImportBusy.value = false
                _vyaparImportBusyMessage.value = null
            }
        }
    }

    // Ask Nexora conversation; the last answered query is sent as follow-up context.
    /**
     * Debounced global search (320 ms) for queries of two or more characters.
     */
    fun setGlobalSearchQuery(query: String) {
        _globalSearchQuery.value = query
        // Cancelling the pending job means only the latest query reaches the network; keystrokes
        // inside the 320 ms window never send a request.
        globalSearchJob?.cancel()
        val q = query.trim()
        // The length check runs on the trimmed text, so "a " counts as one character and clears
        // results instead of searching.
        if (q.length < 2) {
            _globalSearchResults.value = GlobalSearchResults()
            _isGlobalSearching.value = false
            _globalSearchError.value = null
            return
        }
        globalSearchJob = deps.scope.launch {
            delay(320L)
            // The loading flag is raised only after the debounce, so typing quickly never shows a
            // spinner.
            _isGlobalSearching.value = true
            _globalSearchError.value = null
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    _globalSearchError.value = "Not signed in"
                    return@launch
                }
                val resp = deps.apiWithWakeRetry { fetchGlobalSearchResponse(token, q) }
                val body = resp.body()
                if (resp.isSuccessful) {
                    // A body error counts as a failure only when no results came back; results
                    // that arrive alongside an error are still shown.
                    if (body?.error != null && body.results == null) {
                        _globalSearchError.value = body.error.message ?: "Search failed"
                        _globalSearchResults.value = GlobalSearchResults()
                    } else {
                        _globalSearchResults.value = body?.results ?: GlobalSearchResults()
                    }
                } else {
                    _globalSearchError.value = "Search error: ${resp.code()}"
                    _globalSearchResults.value = GlobalSearchResults()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _globalSearchError.value = e.message ?: "Search failed"
                _globalSearchResults.value = GlobalSearchResults()
            } finally {
                _isGlobalSearching.value = false
            }
        }
    }

    fun clearGlobalSearch() {
        globalSearchJob?.cancel()
        _globalSearchQuery.value = ""
        _globalSearchResults.value = GlobalSearchResults()
        _isGlobalSearching.value = false
        _globalSearchError.value = null
    }

    /**
     * The turn counter is not reset, so turn ids stay unique across cleared conversations.
     */
    fun clearAskNexora() {
        _askNexoraTurns.value = emptyList()
        _askNexoraError.value = null
        _isAskNexoraLoading.value = false
        lastAskNexoraQuery = null
    }

    /**
     * Sends [rawQuery] to Ask Nexora and appends the user turn and the answer turn.
     * [viaVoice] is passed to the request and stored on both turns.
     */
    fun askNexora(rawQuery: String, viaVoice: Boolean = false) {
        val q = rawQuery.trim()
        if (q.isBlank()) return
        // User and answer turns draw from one counter, so the first exchange gets ids 1 and 2.
        askNexoraSeq += 1L
        val uid = askNexoraSeq
        _askNexoraTurns.value = _askNexoraTurns.value + AskNexoraTurn(
            id = uid,
            role = "user",
            text = q,
            viaVoice = viaVoice
        )
        _askNexoraError.value = null
        deps.scope.launch {
            _isAskNexoraLoading.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    _askNexoraError.value = "Not signed in"
                    return@launch
                }
                // The context is the previous answered query, read before this request is sent.
                val ctx = lastAskNexoraQuery
                val response = deps.apiWithWakeRetry {
                    deps.repository.askNexora(token, q, ctx, viaVoice)
                }
                if (!response.isSuccessful) {
                    _askNexoraError.value = "Ask Nexora error: ${response.code()}"
                    return@launch
                }
                val body = response.body()
                // Fallback order: a non-blank answer, then a non-blank error text, then the fixed
                // placeholder.
                val ans = body?.answer?.takeIf { it.isNotBlank() }
                    ?: body?.error?.takeIf { it.isNotBlank() }
                    ?: "Nexora: No answer."
                // The context advances only after a successful response, so failed or signed-out
                // asks never become follow-up context.
                lastAskNexoraQuery = q
                askNexoraSeq += 1L
                val nxId = askNexoraSeq
                // Each optional payload is kept only when it carries its key field (action id,
                // phone, "page", "key", "id"); otherwise it is stored as null.
                _askNexoraTurns.value = _askNexoraTurns.value + AskNexoraTurn(
                    id = nxId,
                    role = "nexora",
                    text = ans,
                    isAi = body?.intent?.startsWith("ai_") == true,
                    viaVoice = viaVoice,
                    action = body?.action?.takeIf { it.id != null },
                    deviceAction = body?.deviceAction?.takeIf { !it.phone.isNullOrBlank() },
                    show = body?.show?.takeIf { el -> el.isJsonObject && el.asJsonObject.has("page") }?.asJsonObject,
                    download = body?.download?.takeIf { el -> el.isJsonObject && el.asJsonObject.has("key") }?.asJsonObject,
                    bill = body?.bill?.takeIf { el -> el.isJsonObject && el.asJsonObject.has("id") }?.asJsonObject
                )
            } catch (e: Exception) {
                _askNexoraError.value = e.message ?: "Ask Nexora failed"
            } finally {
                _isAskNexoraLoading.value = false
            }
        }
    }

    fun clearSelectedArticle() {
        _selectedArticle.value = null
        _articleDetailError.value = null
    }

    /** Loads article detail (uses list cache on 403 when possible). */
    fun openArticleById(articleId: Long) {
        deps.scope.launch {
            val fromList = _articles.value.firstOrNull { it.id == articleId }
            _selectedArticle.value = fromList
            // Clears the previous article's history, snapshots and error so they never show under
            // this id.
            _articlePriceHistory.value = emptyList()
            _articleSeasonSnapshots.value = emptyList()
            _articleDetailError.value = null
            // The spinner shows only when the list cache has no row for this id; a cached row is
            // displayed at once while the fetch runs.
            if (fromList == null) _isArticleDetailLoading.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _articleDetailError.value = "Not logged in"
                    return@launch
                }
                val articleRes = deps.apiWithWakeRetry { openArticleByIdDetailResponse(token, articleId) }
                if (articleRes.isSuccessful) {
                    val a = articleRes.body()?.article
                    if (a != null) {
                        _selectedArticle.value = a
                        // Fetched only after the article succeeds. A failure here leaves the list
                        // empty without setting an error.
                        val historyRes = deps.repository.getArticlePriceHistory(token, articleId)
                        if (historyRes.isSuccessful) {
                            _articlePriceHistory.value = (historyRes.body()?.history ?: emptyList()).take(ARTICLE_DETAIL_MAX_HISTORY)
                        }
                        val snapshotRes = deps.repository.getArticlePriceSeasons(token, articleId)
                        if (snapshotRes.isSuccessful) {
                            // Keeps the tail. For example, 5 snapshots leaves the last 3, while
                            // history keeps its first 3.
                            _articleSeasonSnapshots.value = (snapshotRes.body()?.snapshots ?: emptyList()).takeLast(ARTICLE_DETAIL_MAX_SEASON_SNAPSHOTS)
                        }
                    } else if (_selectedArticle.value == null) {
                        _articleDetailError.value = articleRes.body()?.error ?: "Article not found"
                    }
                } else if (articleRes.code() == 403 && _selectedArticle.value != null) {
                    Log.w("AuthViewModel", "Article detail 403, using list cache for $articleId")
                } else {
                    _articleDetailError.value = "Article error: ${articleRes.code()}"
                }
            } catch (e: Exception) {
                // Errors surface only when nothing is displayed, so a failed refresh never hides a
                // cached article.
                if (_selectedArticle.value == null) _articleDetailError.value = e.message ?: "Failed to load article"
                Log.e(TAG, "openArticleById", e)
            } finally {
                // Runs on the early return for a missing token too, so the spinner always clears.
                _isArticleDetailLoading.value = false
            }
        }
    }

    companion object {
        private const val TAG = "Hop"
        /** At most this many price history points. */
        private const val ARTICLE_DETAIL_MAX_HISTORY = 3
        /** Only this many of the latest season snapshots. */
        private const val ARTICLE_DETAIL_MAX_SEASON_SNAPSHOTS = 3
    }

    fun openOrderDetail(trackingId: Long) {
        deps.scope.launch {
            // Old results are cleared first so a previous order never shows while the new one
            // loads.
            _orderDetail.value = null
            _orderDetailError.value = null
            _isOrderDetailLoading.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _orderDetailError.value = "Not logged in"
                    return@launch
                }
                val response = deps.apiWithWakeRetry {
                    fetchOrderDetailResponse(token, trackingId)
                }
                val body = response.body()
                // An HTTP failure or an explicit success=false is an error. A successful response
                // with no body or no data falls through to "Order not found".
                if (!response.isSuccessful || body?.success == false) {
                    _orderDetailError.value = body?.error?.message
                        ?: "Order error: ${response.code()}"
                } else {
                    _orderDetail.value = body?.data
                    if (_orderDetail.value == null) {
                        _orderDetailError.value = "Order not found"
                    }
                }
            } catch (e: Exception) {
                _orderDetailError.value = e.message ?: "Failed to load order"
                Log.e("Hop", "openOrderDetail", e)
            } finally {
                // This also runs on the "Not logged in" early return, so loading never stays true.
                _isOrderDetailLoading.value = false
            }
        }
    }

    /**
     * A load already running is not cancelled and can still write its result after this.
     */
    fun clearOrderDetail() {
        _orderDetail.value = null
        _orderDetailError.value = null
        _isOrderDetailLoading.value = false
    }

    fun openCiDistributorOverview(
        distributorName: String,
        trackingIds: List<Long>,
        focusInvoiceNo: String? = null,
        seasonLabel: String? = null,
        categoryLabel: String? = null
    ) {
        // Duplicates and non-positive IDs are dropped, e.g. [5, 5, 0, -2, 7] becomes [5, 7]. If
        // none remain, nothing launches and the current overview state is left as it was.
        val ids = trackingIds.distinct().filter { it > 0L }
        if (ids.isEmpty()) return
        deps.scope.launch {
            _ciDistributorOverview.value = null
            _ciDistributorOverviewError.value = null
            _isCiDistributorOverviewLoading.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _ciDistributorOverviewError.value = "Not logged in"
                    return@launch
                }
                // One thrown fetch cancels the others and lands in catch. A response without data
                // is only dropped, so partial results still build an overview. The list is sorted
                // by trackingId, highest first.
                val details = coroutineScope {
                    ids.map { trackingId ->
                        async {
                            val response = deps.apiWithWakeRetry {
                                fetchOrderDetailResponse(token, trackingId)
                            }
                            response.body()?.data
                        }
                    }
                        .awaitAll()
                        .filterNotNull()
                }.sortedByDescending { it.trackingId }
                if (details.isEmpty()) {
                    _ciDistributorOverviewError.value = "No CI details found"
                } else {
                    // A blank name falls back to the first detail's distributorName, then
                    // "Distributor". Blank or whitespace-only labels become null.
                    _ciDistributorOverview.value = CiDistributorOverview(
                        distributorName.ifBlank { details.firstOrNull()?.distributorName ?: "Distributor" },
                        details,
                        focusInvoiceNo?.trim()?.takeIf { it.isNotEmpty() },
                        seasonLabel?.trim()?.takeIf { it.isNotEmpty() },
                        categoryLabel?.trim()?.takeIf { it.isNotEmpty() }
                    )
                }
            } catch (e: Exception) {
                _ciDistributorOverviewError.value = e.message ?: "Failed to load CIs"
                Log.e("Hop", "openCiDistributorOverview", e)
            } finally {
                _isCiDistributorOverviewLoading.value = false
            }
        }
    }

    fun clearCiDistributorOverview() {
        _ciDistributorOverview.value = null
        _ciDistributorOverviewError.value = null
        _isCiDistributorOverviewLoading.value = false
    }

    fun uploadCommercialInvoices(files: List<Pair<ByteArray, String>>) {
        // An empty selection returns before launching, so the busy overlay never shows.
        if (files.isEmpty()) {
            deps.showSnackbar("Choose a PDF, ZIP, or RAR")
            return
        }
        deps.scope.launch {
            deps.orderDesk!!.setSoPackBusy(true)
            deps.orderDesk!!.setSoPackBusyEyebrow("Commercial Invoices")
            deps.orderDesk!!.setSoPackBusyTitle("Reading commercial invoices")
            deps.orderDesk!!.setSoPackBusyTip("Starting…")
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val repository = deps.repository
                val resultObj = repository.uploadCommercialInvoicesWithProgress(token, files) { tip ->
                    deps.orderDesk!!.setSoPackBusyTip(tip)
                }
                val saved = resultObj.get("saved")?.asInt ?: 0
                val duplicates = resultObj.get("duplicates")?.asInt ?: 0
                val review = resultObj.get("review")?.asInt ?: 0
                val failed = resultObj.get("failed")?.asInt ?: 0
                val total = resultObj.get("total")?.asInt ?: files.size
                val trackingRestored = resultObj.get("tracking_restored_count")?.asInt ?: 0
                val parts = mutableListOf<String>()
                if (saved > 0) {
                    parts.add("$saved saved")
                }
                if (duplicates > 0) {
                    parts.add("$duplicates already in Nexora")
                }
                if (review > 0) {
                    parts.add("$review need review")
                }
                if (failed > 0) {
                    parts.add("$failed failed")
                }
                if (trackingRestored > 0) {
                    parts.add("tracking restored")
                }
                // Only non-zero counts are listed. For example, saved=3 and duplicates=1 gives "3
                // saved · 1 already in Nexora". If every count is zero, the total is shown, which
                // falls back to the number of files sent.
                val summary = if (parts.isEmpty()) "Processed $total commercial invoice(s)" else parts.joinToString(" · ")
                deps.showSnackbar(summary)
                deps.orderDesk!!.fetchOrderLifecycleList()
            } catch (e: CancellationException) {
                throw e
            } catch (e: AuthRepository.SoPackBusinessException) {
                deps.showSnackbar(e.message ?: "CI upload failed")
                Log.e("Hop", "CI bulk upload rejected", e)
            } catch (e: Exception) {
                val raw = e.message ?: ""
                // Messages mentioning INTERNAL_ERROR or "stream" become a retry hint. Any other
                // blank message falls back to a generic network error.
                val msg = if (raw.contains("INTERNAL_ERROR", ignoreCase = true) || raw.contains("stream", ignoreCase = true)) "Upload connection dropped. Try again — large ZIP/RAR packs may need a second attempt." else raw.ifBlank { "Network error during CI upload" }
                deps.showSnackbar(msg)
                Log.e("Hop", "Error uploading commercial invoices", e)
            } finally {
                deps.orderDesk!!.setSoPackBusy(false)
            }
        }
    }

    fun fetchCustomers(showWakeUi: Boolean = true) {
        deps.scope.launch {
            _isHopCustomersLoading.value = true
            _hopCustomersError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _hopCustomersError.value = "Not logged in"
                    return@launch
                }
                val response = deps.apiWithWakeRetry(showWakeUi) {
                    deps.repository.getCustomers(token)
                }
                if (response.isSuccessful) {
                    val body = response.body()
                    // A successful response with no body counts as an empty party list. A body
                    // whose success is false or null is reported as an error, and the previous
                    // list stays.
                    if (body == null || body.success == true) {
                        _customers.value = body?.data ?: emptyList()
                        return@launch
                    }
                    _hopCustomersError.value = body.error?.message ?: "Unable to load parties"
                    return@launch
                }
                _hopCustomersError.value = plainHttpError("Parties sync error", response)
            } catch (e: Exception) {
                Log.e("Hop", "Error fetching customers", e)
                _hopCustomersError.value = e.message ?: "Network error loading parties"
            } finally {
                _isHopCustomersLoading.value = false
            }
        }
    }

    fun selectCustomer(customer: Customer) {
        _selectedCustomer.value = customer
        // The selection is kept even without an id, but then no detail or ledger is fetched.
        val id = customer.id ?: return
        fetchCustomerDetail(id.toString())
        fetchPartyLedger(id.toString())
    }

    fun clearSelectedCustomer() {
        _selectedCustomer.value = null
        _partyLedger.value = emptyList()
        _partyLedgerError.value = null
        // The loading flag is reset too, so a cleared selection never shows a spinner from an
        // earlier ledger fetch.
        _isPartyLedgerLoading.value = false
        clearDocPreview()
    }

    fun openDocPreview(partyTxnId: Long?, sourceTxnId: Long?) {
        // Ids of zero or below count as absent, and only positive ids are sent with the request.
        val hasParty = partyTxnId != null && partyTxnId > 0L
        val hasSource = sourceTxnId != null && sourceTxnId > 0L
        if (!hasParty && !hasSource) {
            _docPreviewError.value = "Preview not available for this row"
            _docPreview.value = null
            return
        }
        deps.scope.launch {
            // The old preview and error are cleared first, so a stale result never shows next to
            // the new loading state.
            _isDocPreviewLoading.value = true
            _docPreviewError.value = null
            _docPreview.value = null
            try {
                // Returning from the launch still runs the finally block, so the loading flag is
                // reset even when there is no token.
                val token = deps.tokenManager.accessToken.first() ?: run {
                    _docPreviewError.value = "Not logged in"
                    return@launch
                }
                val res = deps.repository.getDocPreview(
                    token,
                    partyTxnId = partyTxnId?.takeIf { it > 0 },
                    sourceTxnId = sourceTxnId?.takeIf { it > 0 })
                if (res.isSuccessful) {
                    val body = res.body()
                    if (body != null && body.success && body.data != null) {
                        _docPreview.value = body.data
                    } else {
                        _docPreviewError.value = body?.error?.message ?: "Preview unavailable"
                    }
                } else {
                    _docPreviewError.value = "Preview error: ${res.code()}"
                }
            } catch (e: Exception) {
                Log.e("Hop", "Error fetching doc preview", e)
                _docPreviewError.value = e.message ?: "Preview failed"
            } finally {
                _isDocPreviewLoading.value = false
            }
        }
    }

    /**
     * This does not cancel a request already in flight, which can still fill the preview or error
     * afterwards.
     */
    fun clearDocPreview() {
        _docPreview.value = null
        _docPreviewError.value = null
        _isDocPreviewLoading.value = false
    }

    suspend fun downloadHopDocPdfBytes(partyTxnId: Long?, sourceTxnId: Long?): Pair<ByteArray, String> {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val response = withColdStartRetry {
            deps.repository.downloadHopDocPdf(token, partyTxnId, sourceTxnId)
        }
        if (!response.isSuccessful) {
            val rawErr = deps.parseHttpErrorMessage(response.errorBody()?.string()).orEmpty()
            throw Exception(rawErr.ifBlank { plainHttpError("PDF download failed", response) })
        }
        val body = response.body() ?: throw Exception("Empty PDF from server")
        val bytes = body.bytes()
        // A zero-byte body is rejected the same way as a missing body.
        if (bytes.isEmpty()) throw Exception("Empty PDF from server")
        val cd =
            response.headers()["Content-Disposition"].orEmpty()
        // Prefer a plain filename ending in .pdf, then the UTF-8 encoded form, then a default.
        val fromStar = cd.substringAfter("filename*=UTF-8''", "").trim().takeIf { it.isNotBlank() }
        // The plain filename is used only if it ends in .pdf. Otherwise the starred UTF-8 value is
        // taken as-is, without percent-decoding, and "document.pdf" is the final fallback.
        val fromPlain = cd.substringAfter("filename=", "")
            .trim().trim('"', '\'').takeIf { it.isNotBlank() && it.endsWith(".pdf", ignoreCase = true) }
        val name =
            (fromPlain ?: fromStar ?: "document.pdf")
        return bytes to name
    }

    fun fetchCustomerDetail(id: String) {
        deps.scope.launch {
            _isCustomerDetailLoading.value = true
            try {
                // Without a token this returns silently and sets no error state.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.getCustomerDetail(id, token)
                if (response.isSuccessful) {
                    // A failed response, or one without data, leaves the previously selected
                    // customer in place.
                    response.body()?.data?.let { _selectedCustomer.value = it }
                }
            } catch (e: Exception) {
                Log.e("Hop", "Error fetching customer detail", e)
            } finally {
                _isCustomerDetailLoading.value = false
            }
        }
    }

    /**
     * Creates or updates a vendor or HOP customer.
     * A 409 response asking for confirmation is reported as [HopPartySaveResult.NeedsConfirmation].
     */

    fun saveHopParty(
        kind: String,
        partyId: Long?,
        body: HopPartySaveRequest,
        forceSave: Boolean,
        onResult: (HopPartySaveResult) -> Unit
    ) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    onResult(HopPartySaveResult.Error("Not logged in"))
                    return@launch
                }
                // A forced save sends forceSave = true. Otherwise the flag is cleared
                // to null, so a value carried over in body can never skip the duplicate prompt.
                val payload = if (forceSave) body.copy(forceSave = true) else body.copy(forceSave = null)
                val isVendor = kind.equals("vendor", ignoreCase = true)
                // A partyId of zero or below counts as a new party and goes to the create
                // endpoint.
                val isEdit = partyId != null && partyId.toLong() > 0L
                val resp = when {
                    isVendor && isEdit -> deps.repository.updateHopVendor(token, partyId!!, payload)
                    isVendor -> deps.repository.createHopVendor(token, payload)
                    isEdit -> deps.repository.updateHopCustomer(token, partyId!!, payload)
                    else -> deps.repository.createHopCustomer(token, payload)
                }
                // Only a 409 whose body marks a duplicate prompt becomes NeedsConfirmation. Any
                // other 409 falls through to the error handling below.
                if (resp.code() == 409) {
                    // Fall back to the success body when the error body is empty
                    val raw = resp.errorBody()?.string().orEmpty()
                        .ifBlank { resp.body()?.let { Gson().toJson(it) }.orEmpty() }
                    // An empty or malformed body yields null here, which is then not treated as a
                    // duplicate prompt.
                    val parsed = runCatching {
                        Gson().fromJson(raw, HopPartyDupConfirmBody::class.java)
                    }.getOrNull()
                    val isDupPrompt = parsed?.requiresConfirmation == true ||
                        parsed?.error?.code.equals("DUPLICATE_CONFIRM", ignoreCase = true)
                    if (isDupPrompt) {
                        onResult(
                            HopPartySaveResult.NeedsConfirmation(
                                message = parsed?.message
                                    ?: "A party with a similar name is already saved. Save as a new party?",
                                matches = parsed?.data?.matches.orEmpty()
                            )
                        )
                        return@launch
                    }
                }
                if (resp.isSuccessful) {
                    val apiBody = resp.body()
                    // A successful response with no body still counts as saved, with a null party
                    // passed to Success.
                    if (apiBody == null || apiBody.success) {
                        deps.showSnackbar(if (isEdit) "Party updated." else "Party saved.")
                        fetchCustomers(false)
                        val saved = apiBody?.data
                        if (saved != null) {
                            // On create, the selection is replaced only if it already holds the
                            // same id. On edit, the saved party always becomes the selection.
                            if (!isEdit) {
                                if (_selectedCustomer.value?.id == saved.id) {
                                    _selectedCustomer.value = saved
                                }
                            } else {
                                _selectedCustomer.value = saved
                            }
                        }
                        onResult(HopPartySaveResult.Success(saved))
                    } else {
                        val msg = apiBody.error?.message ?: apiBody.message ?: "Save failed"
                        onResult(HopPartySaveResult.Error(msg))
                    }
                } else {
                    val errRaw = resp.errorBody()?.string().orEmpty()
                    val msg = errRaw.ifBlank { plainHttpError("Save failed", resp) }
                    onResult(HopPartySaveResult.Error(msg))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("Hop", "saveHopParty failed", e)
                onResult(HopPartySaveResult.Error(e.message ?: "Network error"))
            }
        }
    }

    fun deleteHopParty(kind: String, partyId: Long, onDone: (Boolean, String?) -> Unit) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    onDone(false, "Not logged in"); return@launch
                }
                // The match ignores case, and any kind other than "vendor" deletes a customer.
                val isVendor = kind.equals("vendor", true)
                val response = if (isVendor) deps.repository.deleteHopVendor(token, partyId, true)
                else deps.repository.deleteHopCustomer(token, partyId, true)
                // A 2xx reply counts as deleted unless the body explicitly says success is false,
                // so an empty body or a missing flag is still a success.
                if (response.isSuccessful && response.body()?.success != false) {
                    deps.showSnackbar("Party deleted.")
                    // The selection is cleared before the list is fetched again, so nothing still
                    // points at the deleted party.
                    clearSelectedCustomer()
                    fetchCustomers(showWakeUi = false)
                    onDone(true, null)
                } else {
                    onDone(false, response.body()?.error?.message ?: plainHttpError("Delete failed", response))
                }
            } catch (e: Exception) {
                Log.e("Hop", "deleteHopParty failed", e)
                // e.message can be null, so a failure may reach onDone with no text.
                onDone(false, e.message)
            }
        }
    }

    /** Looks up a GSTIN (trimmed, upper-cased) through the Hop GSTIN lookup endpoint. */
    fun lookupHopGstin(gstin: String, onResult: (data: HopGstinLookup?, error: String?) -> Unit) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    onResult(null, "Not logged in"); return@launch
                }
                val response = deps.repository.hopGstinLookup(token, gstin.trim().uppercase())
                // As with delete, a 2xx reply without success set to false is accepted, even if
                // data is null.
                if (response.isSuccessful && response.body()?.success != false) onResult(response.body()?.data, null)
                else onResult(null, response.body()?.error?.message ?: "GST lookup failed")
            } catch (e: Exception) {
                onResult(null, e.message)
            }
        }
    }

    /** Same as [lookupHopGstin], but through the masters GSTIN lookup endpoint. */
    fun lookupMastersGstin(gstin: String, onResult: (data: HopGstinLookup?, error: String?) -> Unit) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    onResult(null, "Not logged in"); return@launch
                }
                val response = deps.repository.mastersGstinLookup(token, gstin.trim().uppercase())
                if (response.isSuccessful && response.body()?.success != false) onResult(response.body()?.data, null)
                else onResult(null, response.body()?.error?.message ?: "GST lookup failed")
            } catch (e: Exception) {
                onResult(null, e.message)
            }
        }
    }

    /** Checks for existing customers or vendors matching the given company, mobile or GST number. */
    fun checkHopPartyDuplicates(
        company: String,
        mobile: String?,
        gstNo: String?,
        excludeId: Long?,
        excludeKind: String?,
        onMatches: (List<HopPartyDupMatch>) -> Unit
    ) {
        deps.scope.launch {
            try {
                // With no token this returns without calling onMatches at all.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                // The search scope is always "both"; only the company name is trimmed here.
                val response = deps.repository.hopCheckPartyDuplicates(
                    token,
                    HopPartyDupCheckRequest(
                        company.trim(),
                        mobile,
                        gstNo,
                        "both",
                        excludeId,
                        excludeKind
                    )
                )
                if (response.isSuccessful) {
                    onMatches(response.body()?.data?.matches ?: emptyList())
                } else {
                    onMatches(emptyList())
                }
            } catch (_: Exception) {
                onMatches(emptyList())
            }
        }
    }

    // ── HopScreen (invoices, party ledger) ────────────────────────────────────
    fun fetchPartyLedger(partyId: String) {
        deps.scope.launch {
            _isPartyLedgerLoading.value = true
            _partyLedgerError.value = null
            // The previous party's rows are cleared first, so a failed or slow fetch never shows
            // another party's ledger under this one.
            _partyLedger.value = emptyList()
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token != null) {
                    // Every ledger fetch here is for a customer party; other party types are never
                    // requested.
                    val response = deps.repository.getPartyTransactions(token, partyId, "customer")
                    if (response.isSuccessful) {
                        val data = response.body()?.data.orEmpty()
                        _partyLedger.value = data
                    } else {
                        _partyLedgerError.value = "Ledger error: ${response.code()}"
                    }
                } else {
                    _partyLedgerError.value = "Not logged in"
                }
            } catch (e: Exception) {
                Log.e("Hop", "Error fetching party ledger", e)
                // Falls back to a fixed text because an exception message may be null.
                _partyLedgerError.value = e.message ?: "Ledger fetch failed"
            } finally {
                _isPartyLedgerLoading.value = false
            }
        }
    }

    fun fetchInvoices(showWakeUi: Boolean = true) {
        deps.scope.launch {
            _isHopInvoicesLoading.value = true
            // Unlike the ledger, the current invoice list is kept, so old invoices stay visible
            // when this refresh fails.
            _hopInvoicesError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token != null) {
                    // Customer invoices are read from the party ledger first.
                    val ledgerRes = deps.apiWithWakeRetry(showWakeUi) {
                        fetchInvoicesLedgerResponse(token)
                    }
                    val ledgerRows = if (ledgerRes.isSuccessful) {
                        ledgerRes.body()?.data.orEmpty()
                    } else emptyList()

                    // A ledger that fails or returns no rows falls through to the invoices
                    // endpoint, and that ledger failure is never reported as an error.
                    if (ledgerRes.isSuccessful && ledgerRows.isNotEmpty()) {
                        _invoices.value = ledgerRows.map { row ->
                            val total = row.totalAmount ?: 0.0
                            val balance = row.balanceAmount ?: 0.0
                            // Paid is derived as total minus balance, floored at zero: total 500.0
                            // and balance 120.0 give 380.0, while balance 600.0 gives 0.0. A
                            // missing balance counts as 0.0, so the whole total reads as paid.
                            SaleInvoice(
                                id = row.id?.toString(),
                                invoiceNo = row.txnNumber,
                                customerName = row.partyName,
                                customerCompany = row.partyName,
                                amount = total,
                                paidAmount = (total - balance).coerceAtLeast(0.0),
                                balance = balance,
                                status = row.statusText,
                                invoiceDate = row.txnDate,
                                date = row.txnDate,
                                partyTxnId = row.id,
                                sourceTxnId = row.sourceTxnId
                            )
                        }
                    } else {
                        // Fall back to the invoices endpoint when the ledger gives no rows.
                        val response = deps.apiWithWakeRetry(showWakeUi) {
                            fetchInvoicesResponse(token)
                        }
                        if (response.isSuccessful) {
                            val body = response.body()
                            // A successful response with no body counts as success and yields an
                            // empty list, not an error.
                            if (body == null || body.success) {
                                _invoices.value = body?.data.orEmpty()
                            } else {
                                _hopInvoicesError.value = body.error?.message ?: "Unable to load invoices"
                            }
                        } else {
                            _hopInvoicesError.value = plainHttpError("Invoices sync error", response)
                        }
                    }
                } else {
                    _hopInvoicesError.value = "Not logged in"
                }
            } catch (e: Exception) {
                Log.e("Hop", "Error fetching invoices", e)
                _hopInvoicesError.value = e.message ?: "Network error loading invoices"
            } finally {
                // Runs on success, error and exception alike, so the loading flag never stays
                // stuck on.
                _isHopInvoicesLoading.value = false
            }
        }
    }

    fun fetchOrders(showWakeUi: Boolean = true) {
        deps.scope.launch {
            _isHopOrdersLoading.value = true
            _hopOrdersError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _hopOrdersError.value = "Not logged in"
                    return@launch
                }
                val response = deps.apiWithWakeRetry(showWakeUi) {
                    fetchOrdersResponse(token)
                }
                if (!response.isSuccessful) {
                    _hopOrdersError.value = plainHttpError("Orders sync error", response)
                    return@launch
                }
                val body = response.body()
                // A missing body counts as success and clears the list, while a reported failure
                // sets the error and keeps the previous orders.
                if (body == null || body.success) {
                    _orders.value = body?.data ?: emptyList()
                } else {
                    _hopOrdersError.value = body.error?.message ?: "Unable to load orders"
                }
            } catch (e: Exception) {
                Log.e("Hop", "Error fetching orders", e)
                _hopOrdersError.value = e.message ?: "Network error loading orders"
            } finally {
                // Runs on every exit, including the early "Not logged in" and HTTP-error returns,
                // so loading never stays true.
                _isHopOrdersLoading.value = false
            }
        }
    }

    /**
     * Converts a party transaction row into the SaleInvoice the Hop invoice
     * screens render. The paid amount is total minus balance, never below zero.
     */
    fun partyTxnToSaleInvoice(txn: PartyTransaction): SaleInvoice {
        // Missing amounts count as 0.0. For example, total 100 and balance 30 give paid 70, and
        // total 100 with balance 120 gives paid 0 rather than -20.
        val total = txn.totalAmount ?: 0.0
        val balance = txn.balanceAmount ?: 0.0
        return SaleInvoice(
            id = txn.id?.toString(),
            invoiceNo = txn.txnNumber,
            customerName = txn.partyName,
            customerCompany = txn.partyName,
            amount = total,
            paidAmount = (total - balance).coerceAtLeast(0.0),
            balance = balance,
            status = txn.statusText,
            invoiceDate = txn.txnDate,
            date = txn.txnDate,
            partyTxnId = txn.id,
            sourceTxnId = txn.sourceTxnId,
            collectable = txn.collectable,
            linkHint = txn.linkHint,
            madeByName = txn.madeByName
        )
    }

    fun fetchHopLedger(kind: HopLedgerKind, showWakeUi: Boolean = true) {
        deps.scope.launch {
            // The kind is set before loading starts, and the rows from the previous fetch stay in
            // place until this one succeeds or stays as they are if it fails.
            _hopLedgerKind.value = kind
            _isHopLedgerLoading.value = true
            _hopLedgerError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _hopLedgerError.value = "Not logged in"
                    return@launch
                }
                val response = deps.apiWithWakeRetry(showWakeUi) {
                    // The enum constant name is sent as the query value, so renaming a constant
                    // changes the request.
                    fetchHopLedgerResponse(token, kind)
                }
                val body = response.body()
                // A successful response without a body yields an empty ledger.
                if (!response.isSuccessful || (body != null && !body.success)) {
                    // A server-supplied error message takes precedence over the generic HTTP
                    // status text.
                    _hopLedgerError.value = body?.error?.message ?: plainHttpError("Unable to load ${kind.title}", response)
                    return@launch
                }
                val rows = body?.data ?: emptyList()
                _hopLedgerRows.value = rows.map(::partyTxnToSaleInvoice)
            } catch (e: Exception) {
                Log.e("Hop", "fetchHopLedger", e)
                _hopLedgerError.value = e.message ?: "Network error"
            } finally {
                _isHopLedgerLoading.value = false
            }
        }
    }

    /** Creates a HOP record-only document. Returns null when there is no access token. */
    suspend fun createHopDocument(
        request: HopCreateDocumentRequest
    ): HopCreateDocumentData? {
        // A missing token returns null without a network call. Failures throw instead.
        val token = deps.tokenManager.accessToken.first() ?: return null
        // Cold-start retry around the submit.
        val resp = withColdStartRetry { deps.repository.createHopPartyDocument(token, request) }
        val body = resp.body()
        // The body's success flag is checked as well as the HTTP status. The server's error
        // message takes precedence over the HTTP fallback text.
        if (!resp.isSuccessful || body == null || !body.success || body.data == null) {
            throw Exception(body?.error?.message ?: plainHttpError("Save failed", resp))
        }
        return body.data
    }

    /**
     * Fetches a HOP party document for editing. Returns null when there is no access token
     * or the response is unsuccessful.
     */
    suspend fun fetchHopPartyDocument(partyTxnId: Long): HopPartyDocumentEditData? {
        val token = deps.tokenManager.accessToken.first() ?: return null
        val resp = withColdStartRetry { deps.repository.getHopPartyDocument(token, partyTxnId) }
        val body = resp.body()
        // A success with no data returns null, the same as a failed call. A later fetch overwrites
        // the stored revision.
        val data = if (!resp.isSuccessful || body == null || !body.success) null else body.data
        // Remember the revision we opened this document at so the next save can detect a stale edit.
        data?.revision?.let { openedRevision[partyTxnId] = it }
        return data
    }

    /**
     * Submits a modified HOP record-only document. Mirrors
     * [createHopDocument] in shape and error handling.
     */
    suspend fun updateHopDocument(
        partyTxnId: Long,
        request: HopCreateDocumentRequest,
    ): HopCreateDocumentData? {
        val token = deps.tokenManager.accessToken.first() ?: return null
        // Cold-start retry around the submit.
        val resp = withColdStartRetry {
            // Attach the revision we opened at (optimistic lock) if the caller didn't supply one.
            val withRevision = if (request.expectedRevision != null) request
                else request.copy(expectedRevision = openedRevision[partyTxnId])
            // The lookup runs inside the retry block, so every attempt reads the current stored
            // revision. It sends null when this document was never fetched or was already saved.
            deps.repository.updateHopPartyDocument(token, partyTxnId, withRevision)
        }
        val body = resp.body()
        if (!resp.isSuccessful || body == null || !body.success || body.data == null) {
            throw Exception(body?.error?.message ?: plainHttpError("Update failed", resp))
        }
        // Removal happens only after a confirmed save, so a failed update keeps the revision for
        // the next attempt. A later update without a fresh fetch then sends no expected revision.
        openedRevision.remove(partyTxnId)   // saved — clear the opened revision token
        return body.data
    }

    /**
     * Throws on a missing token or any failed delete, so callers must catch it to show the
     * message.
     */
    suspend fun deleteHopPartyDocument(partyTxnId: Long, revision: Long?) {
        val token = deps.tokenManager.accessToken.first() ?: run {
            throw Exception("Not logged in")
        }
        val body = withColdStartRetry {
            deps.repository.deleteHopPartyDocument(token, partyTxnId, revision)
        }
        // Both the HTTP status and the body's success flag must pass, so a 200 response with
        // success=false still counts as a failure.
        val ok = body.isSuccessful && body.body()?.success == true
        if (!ok) {
            // The server's error message wins, and the generic HTTP text is used only when the
            // body carries none.
            throw Exception(body.body()?.error?.message ?: plainHttpError("Delete failed", body))
        }
    }

    /**
     * Returns null on no token, a failed response, or any exception, so callers cannot tell these
     * cases apart.
     */
    suspend fun fetchHopNextDocNumber(txnType: Int, txnDate: String): String? {
        val token = deps.tokenManager.accessToken.first() ?: return null
        return try {
            val response = withColdStartRetry {
                deps.repository.getHopNextDocNumber(token, txnType, txnDate)
            }
            if (response.isSuccessful && response.body()?.success == true) {
                response.body()?.data?.txnNumber
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("Hop", "fetchHopNextDocNumber", e)
            null
        }
    }

    fun fetchHopFirmProfile(showWakeUi: Boolean = false) {
        deps.scope.launch {
            _isHopFirmProfileLoading.value = true
            try {
                // return@launch sits inside the try, so finally still clears the loading flag when
                // no token is stored.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val res = deps.apiWithWakeRetry(showWakeUi) {
                    deps.repository.getHopFirmProfile(token)
                }
                // A failed or unsuccessful response leaves the previously loaded firm profile in
                // place rather than clearing it.
                if (res.isSuccessful && res.body()?.success == true) {
                    _hopFirmProfile.value = res.body()?.data
                }
            } catch (e: Exception) {
                Log.e("Hop", "fetchHopFirmProfile", e)
            } finally {
                _isHopFirmProfileLoading.value = false
            }
        }
    }

    suspend fun saveHopFirmProfile(profile: HopFirmProfile): HopFirmProfile {
        // With no stored token, fail before any request is sent.
        val token = deps.tokenManager.getAccessToken().first() ?: throw Exception("Not logged in — please sign in again")
        val r = withColdStartRetry { deps.repository.patchHopFirmProfile(token, profile) }
        val b = r.body()
        // Saving is stricter than the fetches: a missing body, a false success flag or missing
        // data all count as failure, so the cached profile is never set to null here.
        if (!r.isSuccessful || b == null || !b.success || b.data == null) {
            throw Exception(b?.error?.message ?: plainHttpError("Save failed", r))
        }
        // The cache takes the server's returned profile, not the argument, so changes made by the
        // server are kept.
        _hopFirmProfile.value = b.data
        return b.data
    }

    fun fetchHopProducts(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopProducts(token)
            val b = r.body()
            // A successful response with no body is accepted and empties the list instead of
            // failing.
            if (!r.isSuccessful || (b != null && !b.success)) {
                throw Exception(b?.error?.message ?: plainHttpError("Products failed", r))
            }
            _hopProducts.value = b?.data ?: emptyList()
        }
    }

    fun fetchHopBankAccounts(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopBankAccounts(token)
            val b = r.body()
            // When the account request fails, this throw skips the entry and cheque requests too.
            if (!r.isSuccessful || (b != null && !b.success)) {
                throw Exception(b?.error?.message ?: plainHttpError("Banking failed", r))
            }
            // A successful response with no body clears the accounts to null.
            _hopBankAccounts.value = b?.data
            // Entries and cheques are best-effort: failures leave the previous values in place.
            val e = deps.repository.getHopBankEntries(token)
            val eb = e.body()
            if (e.isSuccessful && (eb == null || eb.success)) {
                _hopBankEntries.value = eb?.data ?: emptyList()
            }
            val c = deps.repository.hopCheques(token, null)
            val cb = c.body()
            if (c.isSuccessful && (cb == null || cb.success)) {
                _hopCheques.value = cb?.data?.cheques ?: emptyList()
            }
        }
    }

    fun fetchHopBooksCatalog(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.hopBooksList(token)
            val body = r.body()
            if (!r.isSuccessful || (body != null && !body.success)) {
                throw Exception(body?.error?.message ?: plainHttpError("Books list failed", r))
            }
            _hopBooksCatalog.value = body?.data?.reports ?: emptyList()
        }
    }

    suspend fun hopPaymentReminderText(txnId: Long): String? {
        // A missing token throws before any request is made.
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopPaymentReminder(token, txnId)
        // Only an explicit success=true counts; a missing body or flag fails here, unlike the
        // report, insights and overdue calls, where only an explicit false fails.
        return if (r.isSuccessful && r.body()?.success == true) {
            r.body()?.data?.text
        } else {
            throw Exception(r.body()?.error?.message ?: plainHttpError("Reminder failed", r))
        }
    }

    suspend fun loadHopBookReport(key: String, from: String?, to: String?): String {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        // Blank date strings go out as null rather than as empty parameters.
        val r = deps.repository.hopBooksReport(token, key, from?.takeIf { it.isNotBlank() }, to?.takeIf { it.isNotBlank() }, to?.takeIf { it.isNotBlank() })
        return if (r.isSuccessful && r.body()?.success != false) {
            // A missing body or data gives an empty map, so the result is "". A list of 12 rows
            // shows as "k: 12 rows", and a map shows its first 6 entries.
            val data = r.body()?.data ?: emptyMap()
            // One line per report section, at most 40 sections
            data.entries.take(40).joinToString("\n") { (k, v) ->
                val vv = when (v) {
                    is List<*> -> "${v.size} rows"
                    is Map<*, *> -> v.entries.take(6).joinToString { "${it.key}=${it.value}" }
                    else -> v?.toString() ?: ""
                }
                "$k: $vv"
            }
        } else {
            throw Exception(r.body()?.error?.message ?: plainHttpError("Report failed", r))
        }
    }

    suspend fun loadHopBookInsights(key: String, from: String?, to: String?): List<String> {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopBooksInsights(token, key, from?.takeIf { it.isNotBlank() }, to?.takeIf { it.isNotBlank() })
        return if (r.isSuccessful && r.body()?.success != false) {
            r.body()?.data?.points ?: emptyList()
        } else {
            throw Exception(r.body()?.error?.message ?: plainHttpError("Insights failed", r))
        }
    }

    fun fetchHopOverdueBills(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.hopOverdueBills(token)
            if (r.isSuccessful && r.body()?.success != false) {
                // A success with null data clears the previously stored bills.
                _hopOverdueBills.value = r.body()?.data
            } else {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Overdue failed", r))
            }
        }
    }

    fun fetchHopStockReorder(showWakeUi: Boolean = false) = hopModuleLoad(showWakeUi) { token ->
        val r = deps.repository.hopStockReorder(token)
        // A missing body or a missing success flag is not treated as failure here, so the stored
        // reorder data can become null.
        if (!r.isSuccessful || r.body()?.success == false) {
            // The server's own error message takes priority over the generic HTTP text.
            throw Exception(r.body()?.error?.message ?: plainHttpError("Reorder failed", r))
        }
        _hopStockReorder.value = r.body()?.data
    }

    fun fetchHopItemSettings(showWakeUi: Boolean = true) = hopModuleLoad(showWakeUi) { token ->
        val c = deps.repository.hopItemCategories(token)
        if (!c.isSuccessful || c.body()?.success == false) {
            throw Exception(c.body()?.error?.message ?: plainHttpError("Categories failed", c))
        }
        // Categories are stored before units are requested, so a units failure leaves new
        // categories beside the old units.
        _hopItemCategories.value = c.body()?.data?.categories ?: emptyList()
        val u = deps.repository.hopUnits(token)
        if (!u.isSuccessful || u.body()?.success == false) {
            throw Exception(u.body()?.error?.message ?: plainHttpError("Units failed", u))
        }
        _hopUnits.value = u.body()?.data?.units ?: emptyList()
    }

    suspend fun createHopItemCategory(name: String): Boolean {
        // A blank name is rejected before any token read or request.
        if (name.isBlank()) throw Exception("Name required")
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopCreateItemCategory(token, name)
        // Creation counts only when success is explicitly true, which is stricter than the fetch
        // checks above.
        if (r.isSuccessful && r.body()?.success == true) {
            // Refreshes both lists without the wake UI.
            fetchHopItemSettings(showWakeUi = false)
            return true
        }
        throw Exception(r.body()?.error?.message ?: plainHttpError("Save failed", r))
    }

    suspend fun createHopUnit(name: String): Boolean {
        if (name.isBlank()) throw Exception("Name required")
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopCreateUnit(token, name)
        if (r.isSuccessful && r.body()?.success == true) {
            fetchHopItemSettings(showWakeUi = false)
            return true
        }
        throw Exception(r.body()?.error?.message ?: plainHttpError("Save failed", r))
    }

    suspend fun closeHopCheque(id: Long, accountId: Long, date: String? = null): Boolean {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        // account_id is always sent, while the date is optional.
        val body = mutableMapOf<String, Any>("account_id" to accountId)
        // The date is only sent when one is given.
        if (!date.isNullOrBlank()) body["date"] = date
        val r = deps.repository.hopCloseCheque(token, id, body)
        if (r.isSuccessful && r.body()?.success == true) {
            // Closing a cheque changes account data, so the bank accounts are reloaded.
            fetchHopBankAccounts(showWakeUi = false)
            return true
        }
        throw Exception(r.body()?.error?.message ?: plainHttpError("Close cheque failed", r))
    }

    /** Reopens a cheque and refreshes the bank accounts on success. */
    suspend fun reopenHopCheque(id: Long): Boolean {
        // Reads the current access token once; with no token it throws before any request is sent.
        val token = deps.tokenManager.getAccessToken().first()
            ?: throw Exception("Not logged in")
        val r = deps.repository.hopReopenCheque(token, id)
        // Here success must be explicitly true, so a successful HTTP response with no body is
        // treated as a failure, unlike the loaders below.
        if (r.isSuccessful && r.body()?.success == true) {
            // The bank accounts are refreshed before true is returned.
            fetchHopBankAccounts(false)
            return true
        } else {
            // The server's error message is preferred, and plainHttpError is the fallback when the
            // body carries none.
            throw Exception(r.body()?.error?.message ?: plainHttpError("Reopen cheque failed", r))
        }
    }

    /** Open bills for a party. */
    suspend fun loadHopOpenBills(paymentType: Int, partyType: String, partyId: Long): List<HopOpenBill> {
        val token = deps.tokenManager.getAccessToken().first()
            ?: throw Exception("Not logged in")
        val r = deps.repository.hopOpenBills(token, paymentType, partyType, partyId)
        // A successful response without a body counts as success.
        if (r.isSuccessful && r.body()?.success != false) {
            // A missing data or bills field yields an empty list, the same as having no open
            // bills.
            return r.body()?.data?.bills ?: emptyList()
        } else {
            throw Exception(r.body()?.error?.message ?: plainHttpError("Open bills failed", r))
        }
    }

    /** Expense categories for an optional kind. */
    suspend fun loadHopExpenseCategories(kind: String? = null): List<HopExpenseCategory> {
        val token = deps.tokenManager.getAccessToken().first()
            ?: throw Exception("Not logged in")
        val r = deps.repository.hopExpenseCategories(token, kind)
        if (r.isSuccessful && r.body()?.success != false) {
            return r.body()?.data?.categories ?: emptyList()
        } else {
            throw Exception(r.body()?.error?.message ?: plainHttpError("Categories failed", r))
        }
    }

    /** Converts a draft transaction to another type. */
    suspend fun hopConvertDraft(fromTxnId: Long, toType: Int): Map<String, Any?> {
        val token = deps.tokenManager.getAccessToken().first()
            ?: throw Exception("Not logged in")
        val r = deps.repository.hopConvertDraft(token, fromTxnId, toType)
        if (r.isSuccessful && r.body()?.success != false) {
            return r.body()?.data ?: emptyMap()
        } else {
            throw Exception(r.body()?.error?.message ?: plainHttpError("Convert failed", r))
        }
    }

    /** Uploads bill bytes as a multipart file and returns the fields read from it. */
    suspend fun hopAiReadBillBytes(bytes: ByteArray, filename: String, mime: String): Map<String, Any?> {
        val token = deps.tokenManager.getAccessToken().first()
            ?: throw Exception("Not logged in")
        // A malformed mime gives null, and the file is then sent without a content type.
        val media = mime.toMediaTypeOrNull()
        val rb = bytes.toRequestBody(media)
        // The bytes go in a form part named file, under the filename given.
        val part = MultipartBody.Part.createFormData("file", filename, rb)
        val r = deps.repository.hopAiReadBill(token, part)
        if (r.isSuccessful && r.body()?.success != false) {
            return r.body()?.data ?: emptyMap()
        } else {
            throw Exception(r.body()?.error?.message ?: plainHttpError("Bill read failed", r))
        }
    }

    suspend fun loadHopPrintTheme(): HopPrintThemeData {
        // `first()` reads the current token once, and a null token fails before any request is
        // made.
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        return deps.repository.hopPrintTheme(token).let { r ->
            if (!r.isSuccessful || r.body()?.success == false) {
                // The server's own error message wins over the generic HTTP status text.
                throw Exception(r.body()?.error?.message ?: plainHttpError("Print theme failed", r))
            }
            r.body()?.data ?: HopPrintThemeData()
        }
    }

    suspend fun setHopPrintTheme(themeId: String): HopPrintTheme {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        return deps.repository.hopSetPrintTheme(token, themeId).let { r ->
            if (!r.isSuccessful || r.body()?.success == false || r.body()?.data == null) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Save theme failed", r))
            }
            // The check above throws whenever the body or its data is null, so both assertions
            // hold here.
            r.body()!!.data!!
        }
    }

    suspend fun loadHopRecycleBin(): HopRecycleBinData {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        return deps.repository.hopRecycleBin(token).let { r ->
            if (!r.isSuccessful || r.body()?.success == false) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Recycle bin failed", r))
            }
            r.body()?.data ?: HopRecycleBinData()
        }
    }

    suspend fun restoreHopRecycle(kind: String, id: Long) {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        // The response is only checked for failure, and nothing is returned to the caller.
        deps.repository.hopRestoreRecycle(token, kind, id).also { r ->
            if (!r.isSuccessful || r.body()?.success == false) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Restore failed", r))
            }
        }
    }

    suspend fun loadHopLoans(): List<HopLoanAccount> {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        return deps.repository.hopLoanAccounts(token).let { r ->
            if (!r.isSuccessful || r.body()?.success == false) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Loans failed", r))
            }
            r.body()?.data?.loans ?: emptyList()
        }
    }

    suspend fun createHopLoan(name: String, opening: Double): HopLoanAccount {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        // The same opening amount is sent as both `opening_balance` and `principal`.
        return deps.repository.hopCreateLoanAccount(
            token,
            mapOf(
                "name" to name,
                "opening_balance" to opening,
                "principal" to opening
            )
        ).let { r ->
            if (!r.isSuccessful || r.body()?.success == false || r.body()?.data == null) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Create loan failed", r))
            }
            r.body()!!.data!!
        }
    }

    suspend fun loadHopFixedAssets(): List<HopFixedAsset> {
        // Reads the current token once, and a missing token throws before any request is sent.
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopFixedAssets(token)
        // Only an explicit success=false fails here, so a 2xx reply with no body or no success
        // flag counts as success.
        if (r.isSuccessful && r.body()?.success != false) {
            return r.body()?.data?.assets ?: emptyList()
        }
        // The server's own error message takes precedence over the generic HTTP text.
        throw Exception(r.body()?.error?.message ?: plainHttpError("Assets failed", r))
    }

    suspend fun createHopFixedAsset(name: String, cost: Double, lifeMonths: Int): HopFixedAsset {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopCreateFixedAsset(token, mapOf("name" to name, "purchase_cost" to cost, "life_months" to lifeMonths))
        // A successful response without an asset falls through to the error below
        if (r.isSuccessful && r.body()?.success != false && r.body()?.data != null) {
            return r.body()!!.data!!
        }
        throw Exception(r.body()?.error?.message ?: plainHttpError("Create asset failed", r))
    }

    suspend fun runHopDepreciation(): Int {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopRunDepreciation(token)
        if (r.isSuccessful && r.body()?.success != false) {
            // Map values are untyped, so count is read as any Number, e.g. 3.0 gives 3. A missing
            // or non-numeric count gives 0.
            return (r.body()?.data?.get("count") as? Number)?.toInt() ?: 0
        }
        throw Exception(r.body()?.error?.message ?: plainHttpError("Depreciation failed", r))
    }

    suspend fun loadHopFinancialYears(): List<HopFinancialYear> {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopFinancialYears(token)
        if (r.isSuccessful && r.body()?.success != false) {
            return r.body()?.data?.years ?: emptyList()
        }
        throw Exception(r.body()?.error?.message ?: plainHttpError("Financial years failed", r))
    }

    suspend fun closeHopFinancialYear(id: Long) {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopCloseFinancialYear(token, id)
        // No body is needed here; success carries no data.
        if (r.isSuccessful && r.body()?.success != false) return
        throw Exception(r.body()?.error?.message ?: plainHttpError("Close year failed", r))
    }

    suspend fun downloadHopTallyExport(kind: String, from: String, to: String): Pair<ByteArray, String> {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        // Any kind other than "csv" gets the XML export, and the file name below uses the same
        // test, so both must change together.
        val r = if (kind == "csv") deps.repository.hopExportTallyCsv(token, from, to)
        else deps.repository.hopExportTallyXml(token, from, to)
        if (!r.isSuccessful) {
            throw Exception(plainHttpError("Export failed", r))
        }
        val body = r.body() ?: throw Exception("Empty export")
        // The whole export is read into memory at once.
        val bytes = body.bytes()
        val name = if (kind == "csv") "nexora_tally_daybook.csv" else "nexora_tally_export.xml"
        return Pair(bytes, name)
    }

    /** Optional line-level rate suggestion - returns null on any failure. */
    suspend fun hopSuggestRateForLine(partyType: String, partyId: Long, itemName: String, qty: Double = 0.0): HopSuggestRateData? {
        // Every failure, including no login, gives null so the caller can go on without a
        // suggestion.
        val token = deps.tokenManager.accessToken.first() ?: return null
        val r = deps.repository.hopSuggestRate(token, partyType, partyId, itemName = itemName, qty = qty)
        if (!r.isSuccessful) return null
        val body = r.body() ?: return null
        if (!body.success) return null
        return body.data
    }

    /** Entry warnings check. Returns list of message strings (empty if none or on failure). */
    suspend fun hopEntryWarningsCheck(body: Map<String, Any?>): List<String> {
        // No login, an HTTP failure or success=false all give an empty list, just like having no
        // warnings.
        val token = deps.tokenManager.accessToken.first() ?: return emptyList()
        val r = deps.repository.hopEntryWarnings(token, body)
        if (!r.isSuccessful) return emptyList()
        val resp = r.body() ?: return emptyList()
        if (!resp.success) return emptyList()
        @Suppress("UNCHECKED_CAST")
        val data = resp.data as? kotlin.collections.Map<String, Any?> ?: return emptyList()
        val warnings = data["warnings"] as? List<*> ?: return emptyList()
        // Entries that are not maps or have no "message" are dropped rather than failing the whole
        // check.
        return warnings.mapNotNull { (it as? Map<*, *>)?.get("message")?.toString() }
    }

    suspend fun createHopBankAccount(request: HopCreateBankAccountRequest): Boolean {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val response = deps.repository.createHopBankAccount(token, request)
        if (response.isSuccessful && response.body()?.success == true) {
            // Only a confirmed save calls fetchHopBankAccounts(false).
            fetchHopBankAccounts(false)
            return true
        }
        // A 2xx reply whose body lacks success=true also ends here, and the server's own error
        // message wins over the generic HTTP text.
        throw Exception(response.body()?.error?.message ?: plainHttpError("Save account failed", response))
    }

    suspend fun createHopBankEntry(request: HopBankEntryRequest): Boolean {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val response = deps.repository.createHopBankEntry(token, request)
        if (response.isSuccessful && response.body()?.success == true) {
            fetchHopBankAccounts(false)
            return true
        }
        throw Exception(response.body()?.error?.message ?: plainHttpError("Save entry failed", response))
    }

    fun fetchHopStock(showWakeUi: Boolean) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopStock(token)
            // A successful response without a body counts as an empty stock list
            if (!r.isSuccessful || r.body()?.success == false) {
                // The server's own error message wins over the generic HTTP text.
                throw Exception(r.body()?.error?.message ?: plainHttpError("Stock failed", r))
            }
            _hopStock.value = r.body()?.data ?: emptyList()
        }
    }

    suspend fun createHopStockJournal(request: HopStockJournalRequest): Boolean {
        // With no access token this throws before any request is sent.
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.createHopStockJournal(token, request)
        // Only an explicit success of true counts here, so a missing flag or body fails, unlike
        // the stock fetch. The method never returns false: it returns true or throws.
        return if (r.isSuccessful && r.body()?.success == true) {
            // A journal changes quantities, so both stock and product lists are reloaded, with the
            // wake UI off.
            fetchHopStock(false); fetchHopProducts(false); true
        } else throw Exception(r.body()?.error?.message ?: plainHttpError("Stock adjust failed", r))
    }

    suspend fun createHopProduct(request: HopCreateProductRequest): Boolean {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.createHopProduct(token, request)
        return if (r.isSuccessful && r.body()?.success == true) {
            fetchHopProducts(false); fetchHopStock(false); true
        } else throw Exception(r.body()?.error?.message ?: plainHttpError("Create product failed", r))
    }

    suspend fun updateHopProduct(productId: Long, request: HopCreateProductRequest): Boolean {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.updateHopProduct(token, productId, request)
        return if (r.isSuccessful && r.body()?.success == true) {
            fetchHopProducts(false); fetchHopStock(false); true
        } else throw Exception(r.body()?.error?.message ?: plainHttpError("Update product failed", r))
    }

    suspend fun createHopSample(request: HopCreateSampleRequest): Boolean {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.createHopSample(token, request)
        return if (r.isSuccessful && r.body()?.success == true) {
            // Only the samples list is reloaded; stock is left as it was.
            fetchHopSamples(false); true
        } else throw Exception(r.body()?.error?.message ?: plainHttpError("Create sample failed", r))
    }

    suspend fun createHopDispatch(request: HopCreateDispatchRequest): Boolean {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.createHopDispatch(token, request)
        return if (r.isSuccessful && r.body()?.success == true) {
            fetchHopDispatches(false); true
        } else throw Exception(r.body()?.error?.message ?: plainHttpError("Create dispatch failed", r))
    }

    suspend fun createHopComplaint(request: HopCreateComplaintRequest): Boolean {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.createHopComplaint(token, request)
        // Returns true only when the body reports success == true, and only after the list refresh
        // has run.
        if (r.isSuccessful && r.body()?.success == true) {
            fetchHopComplaints(false)
            return true
        }
        // The server's error message is used first, then a generic HTTP description.
        throw Exception(r.body()?.error?.message ?: plainHttpError("Create complaint failed", r))
    }

    suspend fun createHopOrder(request: HopCreateOrderRequest): Boolean {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.createHopOrder(token, request)
        if (r.isSuccessful && r.body()?.success == true) {
            fetchOrders(false)
            return true
        }
        throw Exception(r.body()?.error?.message ?: plainHttpError("Create order failed", r))
    }

    fun fetchHopGstHsn(showWakeUi: Boolean = true, from: String? = null, to: String? = null) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopGstHsn(token, from, to)
            // A missing body or a null success flag counts as success here, unlike the create
            // calls, which require success to be exactly true.
            if (r.isSuccessful && (r.body()?.success != false)) {
                _hopGstHsn.value = r.body()?.data
                val g = deps.repository.getHopGstr1(token, from, to)
                // A failed GSTR-1 request is ignored, so the GST/HSN report is still shown and any
                // earlier GSTR-1 value is kept.
                if (g.isSuccessful && (g.body()?.success != false)) {
                    _hopGstr1.value = g.body()?.data
                }
            } else {
                throw Exception(r.body()?.error?.message ?: plainHttpError("GST report failed", r))
            }
        }
    }

    fun fetchHopBooks(showWakeUi: Boolean = true, from: String? = null, to: String? = null) {
        hopModuleLoad(showWakeUi) { token ->
            val tb = deps.repository.getHopTrialBalance(token)
            val pnl = deps.repository.getHopProfitLoss(token, from, to)
            // The date range reaches only profit/loss; trial balance and balance sheet are always
            // fetched without it.
            val bs = deps.repository.getHopBalanceSheet(token)
            // All three requests run before any check. Only a trial balance failure throws;
            // profit/loss and balance sheet failures leave their previous values.
            if (!tb.isSuccessful || tb.body()?.success == false) {
                throw Exception(tb.body()?.error?.message ?: plainHttpError("Trial balance failed", tb))
            }
            _hopTrialBalance.value = tb.body()?.data
            if (pnl.isSuccessful && pnl.body()?.success != false) _hopProfitLoss.value = pnl.body()?.data
            if (bs.isSuccessful && bs.body()?.success != false) _hopBalanceSheet.value = bs.body()?.data
        }
    }

    fun fetchHopSamples(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopSamples(token)
            if (r.isSuccessful && (r.body()?.success != false)) {
                // A successful reply with null data clears the list rather than keeping old
                // samples.
                _hopSamples.value = r.body()?.data ?: emptyList()
            } else {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Samples failed", r))
            }
        }
    }

    /**
     * showWakeUi is only passed on to hopModuleLoad, which also supplies the token the block uses.
     */
    fun fetchHopDispatches(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopDispatches(token)
            // A successful response without a body counts as an empty result.
            if (!r.isSuccessful || r.body()?.success == false) {
                // The server's own error message wins, and plainHttpError with this label is used
                // only when the body has none. Throwing here skips the assignment below, so the
                // dispatches already held stay as they were.
                throw Exception(r.body()?.error?.message ?: plainHttpError("Dispatches failed", r))
            }
            _hopDispatches.value = r.body()?.data.orEmpty()
        }
    }

    fun fetchHopComplaints(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopComplaints(token)
            // A call fails on an HTTP failure or an explicit success == false. A null success flag
            // is accepted.
            if (!r.isSuccessful || r.body()?.success == false) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Complaints failed", r))
            }
            _hopComplaints.value = r.body()?.data.orEmpty()
        }
    }

    fun fetchHopCommissionInvoices(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopCommissionInvoices(token)
            if (!r.isSuccessful || r.body()?.success == false) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Commission failed", r))
            }
            _hopCommissionInvoices.value = r.body()?.data.orEmpty()
        }
    }

    fun fetchHopVendors(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getVendors(token)
            if (!r.isSuccessful || r.body()?.success == false) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Vendors failed", r))
            }
            _hopVendors.value = r.body()?.data.orEmpty()
        }
    }

    /**
     * Every call overwrites the one held report, whatever reportKey it was for.
     */
    fun fetchHopReport(reportKey: String, showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopReport(token, reportKey)
            if (!r.isSuccessful || r.body()?.success == false) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Report failed", r))
            }
            // Unlike the list fetches, a success without data sets the report to null.
            _hopReport.value = r.body()?.data
        }
    }

    fun fetchHopCustomerDash(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopCustomerDashboard(token)
            if (!r.isSuccessful || r.body()?.success == false) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Customer dashboard failed", r))
            }
            _hopCustomerDash.value = r.body()?.data.orEmpty()
        }
    }

    fun fetchHopRateCompare(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopRateCompare(token)
            if (r.isSuccessful) {
                val b = r.body()
                // A null body counts as success here and clears the stored value to null; only an
                // explicit success = false falls through to the error.
                if (b == null || b.success) {
                    _hopRateCompare.value = r.body()?.data
                    return@hopModuleLoad
                }
            }
            // Reached on a non-2xx status or success = false. The server's error message wins,
            // else plainHttpError builds one from the response.
            throw Exception(r.body()?.error?.message ?: plainHttpError("Vendor compare failed", r))
        }
    }

    fun fetchHopFabricBank(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopFabricBank(token)
            if (r.isSuccessful) {
                val b = r.body()
                if (b == null || b.success) {
                    _hopFabricBank.value = r.body()?.data
                    return@hopModuleLoad
                }
            }
            throw Exception(r.body()?.error?.message ?: plainHttpError("Fabric bank failed", r))
        }
    }

    /** Saves the monthly target for the given period. */
    fun saveHopMonthlyTarget(period: String, amount: Double) {
        deps.scope.launch {
            try {
                // Without a token the save is dropped with no snackbar.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                // The period is trimmed for the request, but the snackbar below shows it as
                // passed.
                val r = deps.repository.saveHopTarget(token, period.trim(), amount)
                // Unlike the fetches, a null body counts as failure here.
                if (r.isSuccessful && r.body()?.success == true) {
                    deps.showSnackbar("Target saved for $period")
                    // Refreshes in the background so the new target shows without the wake UI.
                    fetchHoPSnapshot(showWakeUi = false)
                } else {
                    val msg = r.body()?.error?.message ?: plainHttpError("Save target failed", r)
                    deps.showSnackbar(msg)
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Save target failed")
            }
        }
    }

    /**
     * Wipe every row for this HoP business (owner-only, same password as sign-in).
     */
    fun wipeHopBusinessData(password: String, onDone: (Boolean, String) -> Unit) {
        // Keeps notes by default.
        wipeHopBusinessData(password, false, onDone)
    }

    fun wipeHopBusinessData(
        password: String,
        deleteNotes: Boolean,
        onDone: (Boolean, String) -> Unit
    ) {
        deps.scope.launch {
            // Set before the token read so the flag covers the whole call; the finally below
            // clears it on every path.
            _isHopWipeBusy.value = true
            try {
                try {
                    val token = deps.tokenManager.accessToken.first()
                    if (token == null) {
                        onDone(false, "Not logged in")
                    } else {
                        val r = deps.repository.wipeHopData(token, password, deleteNotes)
                        if (r.isSuccessful && r.body()?.success == true) {
                            // Runs before onDone, so the callback comes after the dashboard reload
                            // has started.
                            preloadHopDashboard(false)
                            val msg = r.body()?.data?.message
                                ?: "All data of this Business firm is wiped"
                            onDone(true, msg)
                        } else {
                            // Tries the parsed body first, then parses the raw error body.
                            val apiErr = r.body()?.error ?: deps.parseApiError(r.errorBody()?.string())
                            // Blank or missing server messages fall back to fixed text for each
                            // code.
                            val msg = when (apiErr?.code) {
                                "PASSWORD_REQUIRED" -> "Type your login password to confirm."
                                "INVALID_PASSWORD" ->
                                    "That password is not right. Type the password you sign in " +
                                        "to NEXORA with (not the app lock PIN). After 8 wrong tries, " +
                                        "sign-in is locked for 15 minutes."
                                "FORBIDDEN" -> apiErr?.message?.ifBlank {
                                    "Only the owner can wipe this firm's data."
                                } ?: "Only the owner can wipe this firm's data."
                                else -> apiErr?.message?.ifBlank {
                                    "Nothing was wiped — NEXORA could not finish this. Try again in a minute."
                                } ?: "Nothing was wiped — NEXORA could not finish this. Try again in a minute."
                            }
                            onDone(false, msg)
                        }
                    }
                } catch (e: Exception) {
                    onDone(
                        false,
                        "Nothing was wiped — check the internet and try again."
                    )
                }
            } finally {
                _isHopWipeBusy.value = false
            }
        }
    }

    /** Loads hop API inside a coroutine, passing the access token to [block]. */
    fun hopModuleLoad(
        showWakeUi: Boolean,
        block: suspend (token: String) -> Unit,
    ) {
        deps.scope.launch {
            _isHopModuleLoading.value = true
            _hopModuleError.value = null
            // Every exit from the try, including the early return for a missing token, clears the
            // loading flag in finally.
            try {
                val t = deps.tokenManager.accessToken.first()
                if (t == null) {
                    _hopModuleError.value = "Not logged in"
                    return@launch
                }
                block(t)
            } catch (e: Exception) {
                Log.e("Hop", "hopModuleLoad", e)
                _hopModuleError.value = e.message ?: "Load failed"
            } finally {
                _isHopModuleLoading.value = false
            }
        }
    }

    // ── Articles ──────────────────────────────────────────

    fun fetchArticles() {
        deps.scope.launch {
            _isArticlesLoading.value = true
            _articlesError.value = null
            val uid = deps.snapshotUserId()
            // The cache is read only while nothing is shown, so an older saved copy never
            // overwrites a list already on screen; a null user id skips it.
            if (uid != null && _articles.value.isEmpty()) {
                val cached = withContext(Dispatchers.IO) { loadCachedArticles(uid) }
                if (cached != null && cached.isNotEmpty()) {
                    _articles.value = cached
                    if (!deps.isOnline) deps.refreshOfflineNotice(true)
                }
            }
            // When offline, a cached list counts as success with no error. The loading flag is
            // reset by hand because this return happens before the try/finally.
            if (!deps.isOnline) {
                if (_articles.value.isEmpty()) {
                    _articlesError.value = "No network — open Article Master once on Wi‑Fi to save a copy."
                    deps.refreshOfflineNotice(false)
                }
                _isArticlesLoading.value = false
                return@launch
            }
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    if (_articles.value.isEmpty()) _articlesError.value = "Not logged in"
                    return@launch
                }
                val response = deps.apiWithWakeRetry(showOverlay = false) { requestArticleMasterList(token) }
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body == null) {
                        if (_articles.value.isEmpty()) {
                            _articlesError.value =
                                plainHttpError("Articles: empty/parse error", response)
                        }
                        Log.e("Hop", "Articles body null HTTP ${response.code()}")
                    } else {
                        val list = body.articles ?: emptyList()
                        _articles.value = list
                        // A missing canEdit flag allows editing; only an explicit false turns it
                        // off.
                        _articlesCanEdit.value = body.canEdit != false
                        if (uid != null) {
                            withContext(Dispatchers.IO) { cacheArticles(uid, list) }
                        }
                        deps.clearOfflineNoticeIfOnline()
                        // An empty catalog still replaces the list and is cached, but the error
                        // text explains it.
                        if (list.isEmpty()) {
                            _articlesError.value =
                                "Server catalog empty for this account (count=0). " +
                                    "Open desktop Nexora with the same login on Render and upload Article Master — " +
                                    "local PC DB is separate from the phone server."
                        }
                    }
                } else {
                    // The error body is cut to 200 characters before the session checks and
                    // logging.
                    val err = response.errorBody()?.string()?.take(200)
                    // A dead session sets the error and marks the session expired even when a list
                    // is shown; other HTTP failures stay silent if data is already visible.
                    if (deps.isSessionDead(response.code(), err)) {
                        _articlesError.value = deps.authFailureMessage(response.code(), err)
                        deps.markSessionExpired()
                    } else if (_articles.value.isEmpty()) {
                        _articlesError.value = deps.friendlyHttpError("Articles", response.code(), err)
                    }
                    Log.e("Hop", "Articles HTTP ${response.code()} $err")
                }
            } catch (e: Exception) {
                // A thrown failure with a list already shown keeps that list and raises the
                // offline notice instead of an error.
                if (_articles.value.isEmpty()) {
                    _articlesError.value = e.message ?: "Failed to load articles"
                } else {
                    deps.refreshOfflineNotice(true)
                }
                Log.e("Hop", "Error fetching articles", e)
            } finally {
                _isArticlesLoading.value = false
            }
        }
    }

    // ── Manual Art. Master entry ──

    fun clearManualAmError() { _manualAmError.value = null }
    fun clearPartyLedgerError() { _partyLedgerError.value = null }
    fun clearDocPreviewError() { _docPreviewError.value = null }
    fun clearArticleDetailError() { _articleDetailError.value = null }

    fun createManualArticle(
        request: ArticleMasterManualCreateRequest,
        onDone: (Boolean) -> Unit,
    ) {
        deps.scope.launch {
            _isManualAmSaving.value = true
            _manualAmError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                // Without a token the save fails here and no request is sent.
                if (token == null) {
                    _manualAmError.value = "Not logged in"
                    onDone(false)
                    return@launch
                }
                val response = deps.apiWithWakeRetry { requestManualArticleCreate(token, request) }
                if (!response.isSuccessful) {
                    // The error body is capped at 300 characters before it reaches the message.
                    val err = response.errorBody()?.string()?.take(300)
                    _manualAmError.value = deps.friendlyHttpError("Article save", response.code(), err)
                    onDone(false)
                    return@launch
                }
                val body = response.body()
                // A save counts as successful only when the body carries an article; a missing or
                // false created flag is reported as an update.
                if (body?.article != null) {
                    fetchArticles()
                    deps.showSnackbar(if (body.created == true) "Article added to catalog" else "Article updated in catalog")
                    onDone(true)
                } else {
                    _manualAmError.value = body?.error ?: "Save failed"
                    onDone(false)
                }
            } catch (e: Exception) {
                _manualAmError.value = e.message ?: "Save failed"
                onDone(false)
            } finally {
                // Runs on every exit, including the early returns and exceptions, so the saving
                // flag never stays set.
                _isManualAmSaving.value = false
            }
        }
    }

    /** Opens Article Details for the given article by its id. */
    fun openArticleDetail(article: ArticleMaster) {
        val id = article.id
        // Without an id the selection is cleared rather than left showing an earlier article.
        if (id == null) {
            _articleDetailError.value = "Invalid article"
            _selectedArticle.value = null
            return
        }
        openArticleById(id)
    }

    fun clearArticleDetail() {
        _selectedArticle.value = null
        _articlePriceHistory.value = emptyList()
        _articleSeasonSnapshots.value = emptyList()
        _articleDetailError.value = null
        _isArticleDetailLoading.value = false
    }

    /** Start Article Master upload flow. */
    fun startArticleMasterUpload(bytes: ByteArray, filename: String) {
        // Clears every choice from an earlier session so a new file never reuses its category,
        // season tag or conflict resolutions.
        amUploadBytes = bytes
        amUploadFilename = filename.ifBlank { "article_master.xlsx" }
        amUploadCategory = null
        amUploadSeasonTag = null
        amConflictResolutionsJson = null
        _amUploadPrompt.value = null
        continueArticleMasterUpload()
    }

    fun confirmAmUploadCategory(category: String, seasonTag: String?) {
        val cleanMode = category.trim()
        // A blank category leaves the prompt and session untouched.
        if (cleanMode.isEmpty()) {
            deps.showSnackbar("Pick AUTO or a category")
            return
        }
        amUploadCategory = cleanMode
        // Normalizes the tag: blank becomes null, otherwise uppercase with whitespace runs turned
        // into dashes and repeated dashes collapsed, so " a - b " becomes "A-B".
        amUploadSeasonTag = seasonTag?.trim()?.ifEmpty { null }?.uppercase()?.replace(Regex("\\s+"), "-")?.replace(Regex("-{2,}"), "-")
        _amUploadPrompt.value = null
        continueArticleMasterUpload()
    }

    fun applyAmConflictResolutions(resolutions: Map<String, String>) {
        // An empty map is rejected, but a non-empty one is not checked against the conflicts.
        if (resolutions.isEmpty()) {
            deps.showSnackbar("Resolve all conflicts first")
            return
        }
        amConflictResolutionsJson = Gson().toJson(resolutions)
        _amUploadPrompt.value = null
        continueArticleMasterUpload()
    }

    fun cancelAmUpload() {
        clearAmUploadSession()
        deps.showSnackbar("Article Master upload cancelled")
    }

    fun formatAmUploadSuccess(body: ArticleMasterUploadResponse): String {
        // A non-blank server message always wins over the counts.
        body.message?.takeIf { it.isNotBlank() }?.let { return it }
        val created = body.created ?: 0
        val updated = body.updated ?: 0
        val skipped = body.skipped ?: 0
        // Only one count is reported, with created taking precedence over updated and updated over
        // skipped.
        return when {
            created > 0 -> "Successfully added $created item(s)."
            updated > 0 -> "Successfully updated $updated item(s)."
            skipped > 0 -> "0 items updated — items already in Article Master."
            else -> "Upload complete."
        }
    }

    /** Uploads the selected Article Master file as a multipart form and handles the confirmation or conflict response. */
    fun continueArticleMasterUpload() {
        // Snapshots the file before launching, because clearAmUploadSession on another path may
        // null these fields while the coroutine runs.
        val bytes = amUploadBytes
        val name = amUploadFilename
        if (bytes == null || name.isNullOrBlank()) {
            deps.showSnackbar("No file selected")
            clearAmUploadSession()
            return
        }
        deps.scope.launch {
            _isAmUploading.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    clearAmUploadSession()
                    return@launch
                }
                // The match ignores case, and any name not ending in .xls is sent with the .xlsx
                // type.
                val mime = if (name.endsWith(".xls", true)) {
                    "application/vnd.ms-excel"
                } else {
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                }
                val filePart = MultipartBody.Part.createFormData(
                    "file",
                    name,
                    bytes.toRequestBody(mime.toMediaTypeOrNull())
                )
                // Blank values are left out, so the server gets no field rather than an empty one.
                val textParts = buildMap {
                    amUploadCategory?.takeIf { it.isNotBlank() }?.let { put("confirmed_category", foPlainPart(it)) }
                    amUploadSeasonTag?.takeIf { it.isNotBlank() }?.let { put("season_tag", foPlainPart(it)) }
                    amConflictResolutionsJson?.takeIf { it.isNotBlank() }?.let {
                        put("conflict_resolutions", foPlainPart(it))
                    }
                }
                val res = deps.apiWithWakeRetry {
                    requestArticleMasterUpload(token, filePart, textParts)
                }
                if (!res.isSuccessful) {
                    // The body is cut to 400 chars, so a longer JSON error fails to parse and the
                    // raw text is shown instead.
                    val errBody = res.errorBody()?.string()?.take(400)
                    val parsed = runCatching {
                        Gson().fromJson(errBody, ArticleMasterUploadResponse::class.java)
                    }.getOrNull()
                    val msg = parsed?.error ?: parsed?.message
                    ?: errBody.takeIf { !it.isNullOrBlank() }
                    ?: plainHttpError("Upload failed", res)
                    deps.showSnackbar(msg)
                    clearAmUploadSession()
                    return@launch
                }
                val body = res.body()
                if (body == null) {
                    deps.showSnackbar("Empty upload response")
                    clearAmUploadSession()
                    return@launch
                }
                // An error field fails the upload even on an HTTP success.
                if (!body.error.isNullOrBlank()) {
                    deps.showSnackbar(body.error)
                    clearAmUploadSession()
                    return@launch
                }
                // A missing status counts as success.
                when (body.status) {
                    "success", null -> { /* fall through to success snackbar below */ }
                    "confirmation_required" -> {
                        // Returns without clearing the session, so the next call resends the same
                        // bytes together with the confirmed category or season tag. Breakdown
                        // counts sort ascending, e.g. {Bed=3, Sofa=1} gives "Sofa 1 · Bed 3".
                        _amUploadPrompt.value = AmUploadPrompt.ConfirmCategorySeason(
                            detectedCategory = body.detectedCategory ?: "Bed",
                            articleCount = body.articleCount ?: 0,
                            breakdownText = body.breakdownText ?: body.categoryBreakdown
                                ?.entries
                                ?.sortedBy { it.value }
                                ?.joinToString(" · ") { "${it.key} ${it.value}" }
                                ?.takeIf { it.isNotBlank() }
                                ?: "—",
                            suggestedSeasonTag = (body.suggestedSeasonTag ?: body.seasonTag)
                                ?.trim()?.takeIf { it.isNotEmpty() }
                        )
                        return@launch
                    }
                    "price_mismatch_confirmation_required" -> {
                        val list = body.conflicts ?: emptyList()
                        // With no conflicts there is nothing to resolve, so the session is dropped
                        // rather than showing an empty prompt.
                        if (list.isEmpty()) {
                            deps.showSnackbar(body.message ?: "No conflicts returned")
                            clearAmUploadSession()
                            return@launch
                        }
                        // Keeps the session for the same reason; the next call adds the
                        // conflict_resolutions field.
                        _amUploadPrompt.value = AmUploadPrompt.ResolveConflicts(
                            message = body.message ?: "${list.size} item(s) need review",
                            conflicts = list,
                            alreadyCreated = body.created ?: 0,
                            alreadyUpdated = body.updated ?: 0,
                            alreadySkipped = body.skipped ?: 0
                        )
                        return@launch
                    }
                    else -> {
                        deps.showSnackbar(body.message ?: "Unexpected upload status: ${body.status}")
                        clearAmUploadSession()
                        return@launch
                    }
                }
                val statLine = formatAmUploadSuccess(body)
                val dupsLeft = body.duplicateGroupsRemaining ?: 0
                val reviewCnt = body.needsManualReview?.size ?: 0
                // With 2 needing review and 1 duplicate group, this gives "<stats> · 2 need review
                // · 1 duplicate group(s) left".
                deps.showSnackbar(buildString {
                    append(statLine)
                    if (reviewCnt > 0) append(" · $reviewCnt need review")
                    if (dupsLeft > 0) {
                        append(" · $dupsLeft duplicate group(s) left")
                    }
                })
                clearAmUploadSession()
                fetchArticles()
            } catch (e: Exception) {
                Log.e("Hop", "continueArticleMasterUpload", e)
                deps.showSnackbar(e.message ?: "Article Master upload failed")
                clearAmUploadSession()
            } finally {
                // Runs on every exit, including the early returns, so the flag never stays true.
                _isAmUploading.value = false
            }
        }
    }

    /** Security / profile — load profile + company rows from backend. */
    fun fetchMyProfile() {
        deps.scope.launch {
            _isProfileLoading.value = true
            _profileError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _profileError.value = "Not logged in"
                    // Returning here still runs the finally block, so the loading flag is reset.
                    return@launch
                }
                val response = deps.repository.getMyProfile(token)
                val body = response.body()
                if (response.isSuccessful && body != null && body.success && body.data != null) {
                    _userProfile.value = body.data
                    deps.bd!!.applyProfileToSession(body.data)
                } else {
                    // The server's own error message takes priority over the HTTP-status fallback.
                    _profileError.value = body?.error?.message ?: plainHttpError("Could not load profile", response)
                }
            } catch (e: Exception) {
                // An exception with no message leaves the error null.
                _profileError.value = e.message
                Log.e("Hop", "fetchMyProfile", e)
            } finally {
                _isProfileLoading.value = false
            }
        }
        // Starts its own coroutine, so the company fetch runs alongside the profile fetch and does
        // not wait for its result.
        fetchCompanyProfile()
    }

    fun fetchCompanyProfile() {
        deps.scope.launch {
            _isCompanyLoading.value = true
            try {
                // A missing token ends the fetch with no error recorded; the finally block still
                // clears the flag.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.getCompanyProfile(token)
                val body = response.body()
                // A successful response with null data replaces any earlier company profile with
                // null.
                if (response.isSuccessful && body != null && body.success) {
                    _companyProfile.value = body.data
                }
            } catch (e: Exception) {
                Log.e("Hop", "fetchCompanyProfile", e)
            } finally {
                _isCompanyLoading.value = false
            }
        }
    }

    fun saveCompanyProfileOnly(companyName: String, gstNumber: String?) {
        deps.scope.launch {
            _isCompanyLoading.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.saveCompanyProfile(token, SaveCompanyProfileRequest(companyName = companyName, gstNumber = gstNumber))
                if (response.isSuccessful) {
                    // The refetch is launched separately, so this block's finally clears the
                    // loading flag without waiting for it.
                    fetchCompanyProfile()
                }
            } catch (e: Exception) {
                Log.e("Hop", "saveCompanyProfileOnly", e)
            } finally {
                _isCompanyLoading.value = false
            }
        }
    }

    fun saveMyProfile(
        username: String,
        fullName: String,
        email: String,
        phone: String,
        newPassword: String?,
        companyName: String?,
        gstNumber: String?,
        employeeId: String?,
        onSuccess: () -> Unit
    ) {
        deps.scope.launch {
            _isProfileSaving.value = true
            // Clears the error left by a previous attempt.
            _profileError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                    ?: run {
                        _profileError.value = "Not logged in"
                        return@launch
                    }
                val uid = username.trim()
                if (uid.isBlank()) {
                    _profileError.value = "User Id is required"
                    return@launch
                }
                val company = companyName?.trim().orEmpty()
                val gst = gstNumber?.trim()?.uppercase().orEmpty()
                // Rejected before any network call, so nothing is saved. A company name without
                // GST is allowed.
                if (gst.isNotEmpty() && company.isEmpty()) {
                    _profileError.value = "Company name is required when GST is set"
                    return@launch
                }

                // 1) user profile: blank fields are sent as null
                val userRes = deps.repository.updateMyProfile(
                    token,
                    UpdateUserProfileRequest(
                        username = uid,
                        email = email.trim().ifBlank { null },
                        fullName = fullName.trim().ifBlank { null },
                        phone = phone.trim().ifBlank { null },
                        // employeeId is always sent, empty when missing
                        employeeId = employeeId?.trim().orEmpty(),
                        password = newPassword?.trim()?.ifEmpty { null }
                    )
                )
                val userBody = userRes.body()
                if (!userRes.isSuccessful || userBody == null || !userBody.success || userBody.data == null) {
                    val msg = when (val code = userRes.code()) {
                        // Gateway errors get a retry hint instead of the server's message.
                        502, 503, 504 -> "NEXORA is busy or starting up. Wait about 30 seconds and tap Save again."
                        else -> userBody?.error?.message
                            ?: deps.parseHttpErrorMessage(userRes.errorBody()?.string())
                            ?: plainHttpError("Save failed", code)
                    }
                    _profileError.value = msg
                    return@launch
                }
                val savedUser = userBody.data!!
                _userProfile.value = savedUser
                // The session is updated before the company save, so it reflects the new user data
                // even if that save fails.
                deps.bd!!.applyProfileToSession(savedUser)
                // Falls back to the trimmed input when the server returns no username.
                deps.tokenManager.rememberUsername(savedUser.username ?: uid)

                // 2) company profile with optional GST
                if (company.isNotEmpty()) {
                    // Runs only after the user profile is saved. A failure here leaves those user
                    // changes in place, which is why the message says the profile was saved.
                    val companyRes = deps.repository.saveCompanyProfile(
                        token,
                        SaveCompanyProfileRequest(
                            companyName = company,
                            gstNumber = gst.ifBlank { null }
                        )
                    )
                    val companyBody = companyRes.body()
                    val savedCompany = companyBody?.data
                    if (!companyRes.isSuccessful || companyBody == null || !companyBody.success || savedCompany == null) {
                        _profileError.value = companyBody?.error?.message
                            ?: plainHttpError("Profile saved, but company save failed", companyRes)
                        return@launch
                    }
                    _companyProfile.value = savedCompany
                }

                deps.showSnackbar("Profile saved")
                // Reached only when the user save succeeded and the company save succeeded or was
                // skipped.
                onSuccess()
            } catch (e: Exception) {
                _profileError.value = e.message
                Log.e("Hop", "saveMyProfile", e)
            } finally {
                // Also runs on every early return@launch inside the try, so the saving flag never
                // stays true.
                _isProfileSaving.value = false
            }
        }
    }

    // ---- Article Master upload ----
    /** Resets all loaded data, upload state and search state on logout. */
    fun clearOnLogout() {
        // Only the flags are reset here. Apart from globalSearchJob, the work behind these flags
        // is not cancelled by this method.
        _isSnapshotLoading.value = false
        _isHopCustomersLoading.value = false
        _isHopInvoicesLoading.value = false
        _isHopOrdersLoading.value = false
        _isArticlesLoading.value = false
        _isAmUploading.value = false
        _amUploadPrompt.value = null
        amUploadBytes = null
        amUploadFilename = null
        amUploadCategory = null
        amUploadSeasonTag = null
        amConflictResolutionsJson = null

        _isGlobalSearching.value = false
        _isAskNexoraLoading.value = false
        _askNexoraTurns.value = emptyList()
        _askNexoraError.value = null
        // Cancel before dropping the reference; nulling it alone would leave an in-flight global
        // search running after logout.
        globalSearchJob?.cancel()
        globalSearchJob = null

        _snapshot.value = null
        _snapshotError.value = null

        _hopCustomersError.value = null
        _hopInvoicesError.value = null
        _hopOrdersError.value = null

        _customers.value = emptyList()
        _invoices.value = emptyList()
        _orders.value = emptyList()

        _selectedCustomer.value = null
        _partyLedger.value = emptyList()
        _partyLedgerError.value = null

        _articles.value = emptyList()
        _articlesError.value = null
        clearArticleDetail()
        clearGlobalSearch()
        clearDocPreview()
        clearOrderDetail()
    }
}
