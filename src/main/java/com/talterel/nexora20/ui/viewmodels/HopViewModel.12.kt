package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.PartyTransaction
import com.talterel.nexora20.data.model.SaleInvoice
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HopViewModel(internal val deps: NexoraViewModelDeps) {

    // ── HopScreen (invoices, party ledger) ────────────────────────────────────
    private val _invoices = MutableStateFlow<List<SaleInvoice>>(emptyList())
    private val _isHopInvoicesLoading = MutableStateFlow(false)
    private val _hopInvoicesError = MutableStateFlow<String?>(null)
    private val _partyLedger = MutableStateFlow<List<PartyTransaction>>(emptyList())
    private val _partyLedgerError = MutableStateFlow<String?>(null)
    private val _isPartyLedgerLoading = MutableStateFlow(false)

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
                        deps.repository.getPartyTransactions(
                            token,
                            partyType = "customer",
                            txnType = "sale"
                        )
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
                                invoiceNumber = row.txnNumber,
                                customerName = row.partyName,
                                partyName = row.partyName,
                                totalAmount = total,
                                paidAmount = (total - balance).coerceAtLeast(0.0),
                                balanceAmount = balance,
                                paymentStatus = row.statusText,
                                invoiceDate = row.txnDate,
                                txnDate = row.txnDate,
                                sourceTxnId = row.id,
                                orderId = row.sourceTxnId
                            )
                        }
                    } else {
                        // Fall back to the invoices endpoint when the ledger gives no rows.
                        val response = deps.apiWithWakeRetry(showWakeUi) {
                            deps.repository.getInvoicesWithAuth(token)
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

}
