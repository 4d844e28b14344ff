package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.HopLedgerKind
import com.talterel.nexora20.data.model.PartyTransaction
import com.talterel.nexora20.data.model.SaleInvoice
import com.talterel.nexora20.data.model.SalesOrder
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HopViewModel(internal val deps: NexoraViewModelDeps) {

    private val _orders = MutableStateFlow<List<SalesOrder>>(emptyList())
    private val _isHopOrdersLoading = MutableStateFlow(false)
    private val _hopOrdersError = MutableStateFlow<String?>(null)
    private val _hopLedgerRows = MutableStateFlow<List<SaleInvoice>>(emptyList())
    private val _isHopLedgerLoading = MutableStateFlow(false)
    private val _hopLedgerError = MutableStateFlow<String?>(null)
    private val _hopLedgerKind = MutableStateFlow<HopLedgerKind?>(null)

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
                    deps.api.getSalesOrders("Bearer $token")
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
            invoiceNumber = txn.txnNumber,
            customerName = txn.partyName,
            customerSearch = txn.partyName,
            totalAmount = total,
            paidAmount = (total - balance).coerceAtLeast(0.0),
            balanceAmount = balance,
            status = txn.statusText,
            invoiceDate = txn.txnDate,
            createdAt = txn.txnDate,
            saleInvoiceId = txn.id,
            salesOrderId = txn.sourceTxnId,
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
                    deps.api.getPartyTransactions("Bearer $token", kind.name)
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
}
