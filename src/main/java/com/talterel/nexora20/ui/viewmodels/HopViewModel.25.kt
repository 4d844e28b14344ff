package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.HopCommissionInvoice
import com.talterel.nexora20.data.model.HopComplaint
import com.talterel.nexora20.data.model.HopDispatch
import com.talterel.nexora20.data.model.HopReportBundle
import com.talterel.nexora20.data.model.HopReportCustomer
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Each fetch writes only its own state flow, so one failing load leaves the last values of the
 * others untouched.
 */
class HopViewModel {

    private val _hopDispatches = MutableStateFlow<List<HopDispatch>>(emptyList())
    val hopDispatches: StateFlow<List<HopDispatch>> = _hopDispatches

    private val _hopComplaints = MutableStateFlow<List<HopComplaint>>(emptyList())
    val hopComplaints: StateFlow<List<HopComplaint>> = _hopComplaints

    private val _hopCommissionInvoices = MutableStateFlow<List<HopCommissionInvoice>>(emptyList())

    private val _hopVendors = MutableStateFlow<List<Customer>>(emptyList())

    private val _hopReport = MutableStateFlow<HopReportBundle?>(null)

    private val _hopCustomerDash = MutableStateFlow<List<HopReportCustomer>>(emptyList())

    /**
     * showWakeUi is only passed on to hopModuleLoad, which also supplies the token the block uses.
     */
    fun fetchHopDispatches(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = getDeps().repository.getHopDispatches(token)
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
            val r = getDeps().repository.getHopComplaints(token)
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
            val r = getDeps().repository.getHopCommissionInvoices(token)
            if (!r.isSuccessful || r.body()?.success == false) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Commission failed", r))
            }
            _hopCommissionInvoices.value = r.body()?.data.orEmpty()
        }
    }

    fun fetchHopVendors(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = getDeps().repository.getVendors(token)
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
            val r = getDeps().repository.getHopReport(token, reportKey)
            if (!r.isSuccessful || r.body()?.success == false) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Report failed", r))
            }
            // Unlike the list fetches, a success without data sets the report to null.
            _hopReport.value = r.body()?.data
        }
    }

    fun fetchHopCustomerDash(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = getDeps().repository.getHopCustomerDashboard(token)
            if (!r.isSuccessful || r.body()?.success == false) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Customer dashboard failed", r))
            }
            _hopCustomerDash.value = r.body()?.data.orEmpty()
        }
    }
}
