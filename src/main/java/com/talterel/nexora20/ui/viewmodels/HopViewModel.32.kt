package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.AmUploadPrompt
import com.talterel.nexora20.data.model.ArticleMaster
import com.talterel.nexora20.data.model.AskNexoraTurn
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.HoPSnapshot
import com.talterel.nexora20.data.model.PartyTransaction
import com.talterel.nexora20.data.model.SaleInvoice
import com.talterel.nexora20.data.model.SalesOrder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Each register has its own loading and error flow, so one failed load does not clear or block the
 * others.
 */
class HopViewModel {
    // ---- Snapshot ----
    private val _snapshot = MutableStateFlow<HoPSnapshot?>(null)
    private val _isSnapshotLoading = MutableStateFlow(false)
    private val _snapshotError = MutableStateFlow<String?>(null)

    // ---- Global search and Ask Nexora ----
    private val _isGlobalSearching = MutableStateFlow(false)
    /**
     * Turns build up here across asks, and only logout empties the list.
     */
    private val _askNexoraTurns = MutableStateFlow<List<AskNexoraTurn>>(emptyList())
    private val _isAskNexoraLoading = MutableStateFlow(false)
    private val _askNexoraError = MutableStateFlow<String?>(null)

    // ---- Sales Registers ----
    private val _customers = MutableStateFlow<List<Customer>>(emptyList())
    private val _invoices = MutableStateFlow<List<SaleInvoice>>(emptyList())
    private val _orders = MutableStateFlow<List<SalesOrder>>(emptyList())

    private val _isHopCustomersLoading = MutableStateFlow(false)
    private val _isHopInvoicesLoading = MutableStateFlow(false)
    private val _isHopOrdersLoading = MutableStateFlow(false)

    private val _hopCustomersError = MutableStateFlow<String?>(null)
    private val _hopInvoicesError = MutableStateFlow<String?>(null)
    private val _hopOrdersError = MutableStateFlow<String?>(null)

    // ---- Customer ledger ----
    private val _selectedCustomer = MutableStateFlow<Customer?>(null)
    private val _partyLedger = MutableStateFlow<List<PartyTransaction>>(emptyList())
    private val _partyLedgerError = MutableStateFlow<String?>(null)

    // ---- Article Master ----
    private val _articles = MutableStateFlow<List<ArticleMaster>>(emptyList())
    private val _isArticlesLoading = MutableStateFlow(false)
    private val _articlesError = MutableStateFlow<String?>(null)

    // ---- Article Master upload ----
    private val _isAmUploading = MutableStateFlow(false)
    private val _amUploadPrompt = MutableStateFlow<AmUploadPrompt?>(null)
    /**
     * The pending upload sits in plain fields, so nothing observes it. Logout clears these
     * together with the prompt so no file or choices carry over to the next session.
     */
    private var amUploadBytes: ByteArray? = null
    private var amUploadFilename: String? = null
    private var amUploadCategory: String? = null
    private var amUploadSeasonTag: String? = null
    private var amConflictResolutionsJson: String? = null

    /**
     * This is the only job the view model keeps, so global search is the only work it can cancel.
     */
    private var globalSearchJob: Job? = null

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
