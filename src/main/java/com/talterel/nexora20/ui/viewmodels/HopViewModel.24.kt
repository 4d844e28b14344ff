package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.HopBalanceSheet
import com.talterel.nexora20.data.model.HopCreateComplaintRequest
import com.talterel.nexora20.data.model.HopCreateOrderRequest
import com.talterel.nexora20.data.model.HopGstHsnReport
import com.talterel.nexora20.data.model.HopGstr1Report
import com.talterel.nexora20.data.model.HopProfitLoss
import com.talterel.nexora20.data.model.HopSample
import com.talterel.nexora20.data.model.HopTrialBalance
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class HopViewModel(internal val deps: NexoraViewModelDeps) {

    /** HOP module: orders, complaints, GST/HSN & ledger reports. */
    private val _hopGstHsn = MutableStateFlow<HopGstHsnReport?>(null)
    val hopGstHsn: StateFlow<HopGstHsnReport?> = _hopGstHsn

    private val _hopGstr1 = MutableStateFlow<HopGstr1Report?>(null)

    private val _hopTrialBalance = MutableStateFlow<HopTrialBalance?>(null)
    val hopTrialBalance: StateFlow<HopTrialBalance?> = _hopTrialBalance

    private val _hopProfitLoss = MutableStateFlow<HopProfitLoss?>(null)

    private val _hopBalanceSheet = MutableStateFlow<HopBalanceSheet?>(null)

    private val _hopSamples = MutableStateFlow<List<HopSample>>(emptyList())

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

}
