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

/**
 * Holds the state behind the HOP screens. Each private MutableStateFlow is written only inside
 * this class, and the public StateFlow beside it is the read-only view the UI collects. Every flow
 * starts empty, null, false or at a default, so screens can draw before any load finishes. The
 * upload bytes, counters and search job are plain fields rather than flows, so changing them
 * notifies no collector and has no synchronization. openedRevision is a ConcurrentHashMap, which
 * allows concurrent access but rejects null keys and values.
 */
class HopViewModel(
    private val deps: NexoraViewModelDeps
) {

    /**
     * Null means no snapshot has been stored yet, which is different from a loaded but empty one.
     */
    private val _snapshot = MutableStateFlow<HoPSnapshot?>(null)
    val snapshot: StateFlow<HoPSnapshot?> = _snapshot

    private val _isSnapshotLoading = MutableStateFlow(false)
    val isSnapshotLoading: StateFlow<Boolean> = _isSnapshotLoading

    /**
     * Null means no error. It is a separate flow from the snapshot, so an error can sit beside an
     * older snapshot that is still held.
     */
    private val _snapshotError = MutableStateFlow<String?>(null)
    val snapshotError: StateFlow<String?> = _snapshotError

    private val _companyProfile = MutableStateFlow<CompanyProfileData?>(null)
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
     * Defaults to SALES, so the ledger has a kind before any selection is made.
     */
    private val _hopLedgerKind = MutableStateFlow(HopLedgerKind.SALES)
    val hopLedgerKind: StateFlow<HopLedgerKind> = _hopLedgerKind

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
    private val _hopBankEntries = MutableStateFlow<List<HopBankEntry>>(emptyList())
    val hopBankEntries: StateFlow<List<HopBankEntry>> = _hopBankEntries
    /**
     * Same element type as hopProducts but kept in its own flow, so the two lists can differ.
     */
    private val _hopStock = MutableStateFlow<List<HopProduct>>(emptyList())
    val hopStock: StateFlow<List<HopProduct>> = _hopStock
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
    private val _isProfileLoading = MutableStateFlow(false)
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
}
