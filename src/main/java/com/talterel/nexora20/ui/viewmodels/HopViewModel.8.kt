package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.PartyTransaction
import com.talterel.nexora20.data.repository.AuthRepository
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HopViewModel(
    internal val deps: NexoraViewModelDeps,
) {

    private val _customers = MutableStateFlow<List<Customer>>(emptyList())
    private val _isHopCustomersLoading = MutableStateFlow(false)
    private val _hopCustomersError = MutableStateFlow<String?>(null)
    private val _selectedCustomer = MutableStateFlow<Customer?>(null)
    private val _partyLedger = MutableStateFlow<List<PartyTransaction>>(emptyList())
    private val _partyLedgerError = MutableStateFlow<String?>(null)
    private val _isPartyLedgerLoading = MutableStateFlow(false)

    fun uploadCommercialInvoices(files: List<Pair<ByteArray, String>>) {
        // An empty selection returns before launching, so the busy overlay never shows.
        if (files.isEmpty()) {
            deps.showSnackbar("Choose a PDF, ZIP, or RAR")
            return
        }
        deps.scope.launch {
            deps.orderDesk!!.soPackBusy = true
            deps.orderDesk!!.soPackBusyEyebrow = "Commercial Invoices"
            deps.orderDesk!!.soPackBusyTitle = "Reading commercial invoices"
            deps.orderDesk!!.soPackBusyTip = "Starting…"
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val repository = deps.repository
                val resultObj = repository.uploadCommercialInvoicesWithProgress(token, files) { tip ->
                    deps.orderDesk!!.soPackBusyTip = tip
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
                deps.orderDesk!!.soPackBusy = false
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

}
