package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.AmUploadPrompt
import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.ArticleMaster
import com.talterel.nexora20.data.model.ArticlePriceHistoryEntry
import com.talterel.nexora20.data.model.ArticleSeasonSnapshot
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.DocPreview
import com.talterel.nexora20.data.model.HoPSnapshot
import com.talterel.nexora20.data.model.HopBalanceSheet
import com.talterel.nexora20.data.model.HopBankEntry
import com.talterel.nexora20.data.model.HopCheque
import com.talterel.nexora20.data.model.HopCommissionInvoice
import com.talterel.nexora20.data.model.HopComplaint
import com.talterel.nexora20.data.model.HopDispatch
import com.talterel.nexora20.data.model.HopFabricBank
import com.talterel.nexora20.data.model.HopGstHsnReport
import com.talterel.nexora20.data.model.HopGstr1Report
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
import com.talterel.nexora20.data.model.PartyTransaction
import com.talterel.nexora20.data.model.VyaparImportApplyData
import com.talterel.nexora20.data.model.VyaparImportPreviewData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds the screen state as StateFlows. Every coroutine it starts runs in the scope supplied by
 * deps, so their lifetime follows that scope rather than this class.
 */
class HopViewModel(private val deps: NexoraViewModelDeps) {

    private val _snapshot = MutableStateFlow<HoPSnapshot?>(null)

    private val _isSnapshotLoading = MutableStateFlow(false)

    private val _snapshotError = MutableStateFlow<String?>(null)

    private val _overdueBills = MutableStateFlow<HopOverdueBillsData?>(null)
    val hopOverdueBills: StateFlow<HopOverdueBillsData?> = _overdueBills

    private val _stockReorder = MutableStateFlow<HopReorderData?>(null)
    val hopStockReorder: StateFlow<HopReorderData?> = _stockReorder

    private val _itemCategories = MutableStateFlow<List<HopNamedMaster>>(emptyList())
    val hopItemCategories: StateFlow<List<HopNamedMaster>> = _itemCategories

    private val _units = MutableStateFlow<List<HopNamedMaster>>(emptyList())
    val hopUnits: StateFlow<List<HopNamedMaster>> = _units

    private val _cheques = MutableStateFlow<List<HopCheque>>(emptyList())
    val hopCheques: StateFlow<List<HopCheque>> = _cheques

    private val _bankEntries = MutableStateFlow<List<HopBankEntry>>(emptyList())
    val hopBankEntries: StateFlow<List<HopBankEntry>> = _bankEntries

    private val _hopStock = MutableStateFlow<List<HopProduct>>(emptyList())
    val hopStock: StateFlow<List<HopProduct>> = _hopStock

    private val _gstHsn = MutableStateFlow<HopGstHsnReport?>(null)
    val hopGstHsn: StateFlow<HopGstHsnReport?> = _gstHsn

    private val _gstr1 = MutableStateFlow<HopGstr1Report?>(null)
    val hopGstr1: StateFlow<HopGstr1Report?> = _gstr1

    private val _trialBalance = MutableStateFlow<HopTrialBalance?>(null)
    val hopTrialBalance: StateFlow<HopTrialBalance?> = _trialBalance

    private val _profitLoss = MutableStateFlow<HopProfitLoss?>(null)
    val hopProfitLoss: StateFlow<HopProfitLoss?> = _profitLoss

    private val _balanceSheet = MutableStateFlow<HopBalanceSheet?>(null)
    val hopBalanceSheet: StateFlow<HopBalanceSheet?> = _balanceSheet

    private val _samples = MutableStateFlow<List<HopSample>>(emptyList())
    val hopSamples: StateFlow<List<HopSample>> = _samples

    private val _dispatches = MutableStateFlow<List<HopDispatch>>(emptyList())
    val hopDispatches: StateFlow<List<HopDispatch>> = _dispatches

    private val _complaints = MutableStateFlow<List<HopComplaint>>(emptyList())
    val hopComplaints: StateFlow<List<HopComplaint>> = _complaints

    private val _commissionInvoices = MutableStateFlow<List<HopCommissionInvoice>>(emptyList())
    val hopCommissionInvoices: StateFlow<List<HopCommissionInvoice>> = _commissionInvoices

    private val _vendors = MutableStateFlow<List<Customer>>(emptyList())
    val hopVendors: StateFlow<List<Customer>> = _vendors

    private val _hopReport = MutableStateFlow<HopReportBundle?>(null)
    val hopReport: StateFlow<HopReportBundle?> = _hopReport

    private val _hopCustomers = MutableStateFlow<List<HopReportCustomer>>(emptyList())
    val hopCustomerDash: StateFlow<List<HopReportCustomer>> = _hopCustomers

    private val _hopRateCompare = MutableStateFlow<HopRateCompareData?>(null)
    val hopRateCompare: StateFlow<HopRateCompareData?> = _hopRateCompare

    private val _fabricBank = MutableStateFlow<HopFabricBank?>(null)
    val hopFabricBank: StateFlow<HopFabricBank?> = _fabricBank

    private val _hopModuleError = MutableStateFlow<String?>(null)
    val hopModuleError: StateFlow<String?> = _hopModuleError

    private val _isHopWipeBusy = MutableStateFlow(false)
    val isHopWipeBusy: StateFlow<Boolean> = _isHopWipeBusy

    private val _selectedCustomer = MutableStateFlow<Customer?>(null)
    val selectedCustomer: StateFlow<Customer?> = _selectedCustomer

    private val _isCustomerDetailLoading = MutableStateFlow(false)
    val isCustomerDetailLoading: StateFlow<Boolean> = _isCustomerDetailLoading

    private val _partyLedger = MutableStateFlow<List<PartyTransaction>>(emptyList())
    val partyLedger: StateFlow<List<PartyTransaction>> = _partyLedger

    private val _partyLedgerError = MutableStateFlow<String?>(null)
    val partyLedgerError: StateFlow<String?> = _partyLedgerError

    private val _docPreview = MutableStateFlow<DocPreview?>(null)
    val docPreview: StateFlow<DocPreview?> = _docPreview

    private val _docPreviewError = MutableStateFlow<String?>(null)
    val docPreviewError: StateFlow<String?> = _docPreviewError

    private val _articles = MutableStateFlow<List<ArticleMaster>>(emptyList())
    val articles: StateFlow<List<ArticleMaster>> = _articles

    private val _articlesCanEdit = MutableStateFlow(false)
    val articlesCanEdit: StateFlow<Boolean> = _articlesCanEdit

    private val _isArticlesLoading = MutableStateFlow(false)
    val isArticlesLoading: StateFlow<Boolean> = _isArticlesLoading

    private val _articlesError = MutableStateFlow<String?>(null)
    val articlesError: StateFlow<String?> = _articlesError

    private val _selectedArticle = MutableStateFlow<ArticleMaster?>(null)
    val selectedArticle: StateFlow<ArticleMaster?> = _selectedArticle

    private val _articlePriceHistory = MutableStateFlow<List<ArticlePriceHistoryEntry>>(emptyList())
    val articlePriceHistory: StateFlow<List<ArticlePriceHistoryEntry>> = _articlePriceHistory

    private val _articleSeasonSnapshots = MutableStateFlow<List<ArticleSeasonSnapshot>>(emptyList())
    val articleSeasonSnapshots: StateFlow<List<ArticleSeasonSnapshot>> = _articleSeasonSnapshots

    private val _isArticleDetailLoading = MutableStateFlow(false)
    val isArticleDetailLoading: StateFlow<Boolean> = _isArticleDetailLoading

    private val _isAmUploading = MutableStateFlow(false)
    val isAmUploading: StateFlow<Boolean> = _isAmUploading

    private val _isManualAmSaving = MutableStateFlow(false)
    val isManualAmSaving: StateFlow<Boolean> = _isManualAmSaving

    private val _manualAmError = MutableStateFlow<String?>(null)
    val manualAmError: StateFlow<String?> = _manualAmError

    /**
     * These upload fields are plain properties rather than StateFlows, so the UI never observes
     * them. They keep their values until clearAmUploadSession runs.
     */
    private var amUploadBytes: ByteArray? = null

    private var amUploadFilename: String? = null

    private var amUploadCategory: String? = null

    private var amUploadSeasonTag: String? = null

    private var amConflictResolutionsJson: String? = null

    private val _amUploadPrompt = MutableStateFlow<AmUploadPrompt?>(null)
    val amUploadPrompt: StateFlow<AmUploadPrompt?> = _amUploadPrompt

    private val _articleDetailError = MutableStateFlow<String?>(null)
    val articleDetailError: StateFlow<String?> = _articleDetailError

    private val _vyaparImportPreview = MutableStateFlow<VyaparImportPreviewData?>(null)
    val vyaparImportPreview: StateFlow<VyaparImportPreviewData?> = _vyaparImportPreview

    private val _vyaparImportFileName = MutableStateFlow<String?>(null)
    val vyaparImportFileName: StateFlow<String?> = _vyaparImportFileName

    /**
     * Only the file name is exposed. The bytes stay private and are dropped by
     * clearVyaparImportState.
     */
    private var vyaparImportFileBytes: ByteArray? = null

    private val _isVyaparImportBusy = MutableStateFlow(false)
    val isVyaparImportBusy: StateFlow<Boolean> = _isVyaparImportBusy

    private val _vyaparImportBusyMessage = MutableStateFlow<String?>(null)
    val vyaparImportBusyMessage: StateFlow<String?> = _vyaparImportBusyMessage

    private val _vyaparImportApplyResult = MutableStateFlow<VyaparImportApplyData?>(null)
    val vyaparImportApplyResult: StateFlow<VyaparImportApplyData?> = _vyaparImportApplyResult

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
                    providedToken ?: getDeps().tokenManager.accessToken.first() ?: run {
                        _snapshotError.value = "Not logged in"
                        // Returning here still runs the finally block, so the loading flag is
                        // cleared even when no token is found.
                        return@launch
                    }
                val response = getDeps().apiWithWakeRetry(showWakeUi) {
                    getDeps().api.fetchHoPSnapshot("Bearer $token")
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

}
