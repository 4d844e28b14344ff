package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.AskNexoraTurn
import com.talterel.nexora20.data.model.CiDistributorOverview
import com.talterel.nexora20.data.model.CompanyProfileData
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.GlobalSearchResults
import com.talterel.nexora20.data.model.HoPSnapshot
import com.talterel.nexora20.data.model.HopBankAccountsPayload
import com.talterel.nexora20.data.model.HopBankEntry
import com.talterel.nexora20.data.model.HopBooksReportMeta
import com.talterel.nexora20.data.model.HopCheque
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.data.model.HopNamedMaster
import com.talterel.nexora20.data.model.HopOverdueBillsData
import com.talterel.nexora20.data.model.HopProduct
import com.talterel.nexora20.data.model.HopReorderData
import com.talterel.nexora20.data.model.OrderLifecycleDetail
import com.talterel.nexora20.data.model.SaleInvoice
import com.talterel.nexora20.data.model.SalesOrder
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class HopViewModel(
    internal val deps: NexoraViewModelDeps
) {
    private val _snapshot = MutableStateFlow<HoPSnapshot?>(null)
    /**
     * Each public flow is the same object as its private backing field, typed read-only.
     * Collectors see every emission but cannot set values without a cast.
     */
    val snapshot: StateFlow<HoPSnapshot?> = _snapshot

    private val _isSnapshotLoading = MutableStateFlow(false)
    val isSnapshotLoading: StateFlow<Boolean> = _isSnapshotLoading

    /**
     * Loading flag and error message are separate flows. An earlier error stays visible during a
     * new load unless the writer clears it.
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
     * Default-constructed results rather than null, so search collectors never receive a null
     * value.
     */
    private val _globalSearchResults = MutableStateFlow(GlobalSearchResults())
    val globalSearchResults: StateFlow<GlobalSearchResults> = _globalSearchResults

    private val _isGlobalSearching = MutableStateFlow(false)
    val isGlobalSearching: StateFlow<Boolean> = _isGlobalSearching

    private val _globalSearchError = MutableStateFlow<String?>(null)
    val globalSearchError: StateFlow<String?> = _globalSearchError

    private val _askNexoraTurns = MutableStateFlow<List<AskNexoraTurn>>(emptyList())
    val askNexoraTurns: StateFlow<List<AskNexoraTurn>> = _askNexoraTurns

    private val _isAskNexoraLoading = MutableStateFlow(false)
    val isAskNexoraLoading: StateFlow<Boolean> = _isAskNexoraLoading

    private val _askNexoraError = MutableStateFlow<String?>(null)
    val askNexoraError: StateFlow<String?> = _askNexoraError

    private val _orderDetail = MutableStateFlow<OrderLifecycleDetail?>(null)
    val orderDetail: StateFlow<OrderLifecycleDetail?> = _orderDetail

    private val _ciDistributorOverview = MutableStateFlow<CiDistributorOverview?>(null)
    val ciDistributorOverview: StateFlow<CiDistributorOverview?> = _ciDistributorOverview

    private val _ciDistributorOverviewError = MutableStateFlow<String?>(null)
    val ciDistributorOverviewError: StateFlow<String?> = _ciDistributorOverviewError

    private val _customers = MutableStateFlow<List<Customer>>(emptyList())
    val customers: StateFlow<List<Customer>> = _customers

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

    private val _hopLedgerRows = MutableStateFlow<List<SaleInvoice>>(emptyList())
    val hopLedgerRows: StateFlow<List<SaleInvoice>> = _hopLedgerRows

    private val _hopLedgerError = MutableStateFlow<String?>(null)
    val hopLedgerError: StateFlow<String?> = _hopLedgerError

    /**
     * Null until a kind is set. hopLedgerRows holds SaleInvoice entries whatever the kind.
     */
    private val _hopLedgerKind = MutableStateFlow<HopLedgerKind?>(null)
    val hopLedgerKind: StateFlow<HopLedgerKind?> = _hopLedgerKind

    private val _hopProducts = MutableStateFlow<List<HopProduct>>(emptyList())
    val hopProducts: StateFlow<List<HopProduct>> = _hopProducts

    private val _hopBankAccounts = MutableStateFlow<HopBankAccountsPayload?>(null)
    val hopBankAccounts: StateFlow<HopBankAccountsPayload?> = _hopBankAccounts

    /**
     * Starts null instead of empty, so a catalog that has not been set stays distinct from one set
     * to an empty list. The categories, units and cheques flows below work the same way.
     */
    private val _hopBooksCatalog = MutableStateFlow<List<HopBooksReportMeta>?>(null)
    val hopBooksCatalog: StateFlow<List<HopBooksReportMeta>?> = _hopBooksCatalog

    private val _hopOverdueBills = MutableStateFlow<HopOverdueBillsData?>(null)
    val hopOverdueBills: StateFlow<HopOverdueBillsData?> = _hopOverdueBills

    private val _hopStockReorder = MutableStateFlow<HopReorderData?>(null)
    val hopStockReorder: StateFlow<HopReorderData?> = _hopStockReorder

    private val _hopItemCategories = MutableStateFlow<List<HopNamedMaster>?>(null)
    val hopItemCategories: StateFlow<List<HopNamedMaster>?> = _hopItemCategories

    private val _hopUnits = MutableStateFlow<List<HopNamedMaster>?>(null)
    val hopUnits: StateFlow<List<HopNamedMaster>?> = _hopUnits

    private val _hopCheques = MutableStateFlow<List<HopCheque>?>(null)
    val hopCheques: StateFlow<List<HopCheque>?> = _hopCheques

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
}
