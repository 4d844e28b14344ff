package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.OrderMatchMultiSoConflict
import com.talterel.nexora20.data.model.OrderMatchRunDetail
import com.talterel.nexora20.data.model.OrderMatchRunSummary
import com.talterel.nexora20.data.model.PaymentCollectionResponse
import com.talterel.nexora20.ui.screens.PendingSoDistributorBucket
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// This file shows part 4 of the OrderDeskViewModel class. It covers the My Day
// season refresh, the order match and pending order state exposed as flows,
// and the opening of order lifecycle PDFs.
//
// Members used here but declared in other parts of the class:
//   suspend fun openOrderPdfForTracking(trackingId: Long, kind: String, title: String)
//
// The fields below are assigned in the other parts of the class.
class OrderDeskViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    private val _isOrderPdfLoading: MutableStateFlow<Boolean>

    val orderMatchRuns: StateFlow<List<OrderMatchRunSummary>>
    val isOrderMatchLoading: StateFlow<Boolean>
    val orderMatchError: StateFlow<String?>
    val orderMatchDetail: StateFlow<OrderMatchRunDetail?>
    val isOrderMatchDetailLoading: StateFlow<Boolean>
    val orderMatchDetailError: StateFlow<String?>
    val orderMatchMultiSoConflict: StateFlow<OrderMatchMultiSoConflict?>
    val orderMatchFocusSo: StateFlow<String?>
    val pendingSoBuckets: StateFlow<List<PendingSoDistributorBucket>>
    val isPendingSoLoading: StateFlow<Boolean>
    val pendingSoError: StateFlow<String?>
    val paymentCollection: StateFlow<PaymentCollectionResponse?>
    val isPaymentCollectionLoading: StateFlow<Boolean>
    val paymentCollectionError: StateFlow<String?>
    val isPaymentCollectionSaving: StateFlow<Boolean>
    val pendingOrderPdf: StateFlow<File?>
    val pendingOrderPdfTitle: StateFlow<String?>

    fun refreshMyDayFoSeasonQuiet() {
        deps.scope.launch {
            try {
                // Without an access token the refresh ends quietly and no request is sent.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val so = deps.apiWithWakeRetry { seasonOverviewFor(token) }
                if (so.isSuccessful) {
                    // A successful response with no body passes an empty list, so the seasons
                    // shown for My Day are cleared rather than left unchanged.
                    deps.bd!!.updateMyDaySeasons(so.body()?.seasons ?: emptyList())
                }
            } catch (e: Exception) {
                // Quiet refresh: failures are ignored.
            }
        }
    }

    fun openOrderPdf(kind: String) {
        // Without loaded order detail or a tracking id this does nothing, and the loading flag is
        // never set.
        val ol = deps.hop!!.orderDetail.value ?: return
        val tid = ol.trackingId ?: return
        openLifecyclePdf(tid, kind)
    }

    fun openLifecyclePdf(
        trackingId: Long,
        kind: String,
        title: String? = null,
    ) {
        deps.scope.launch {
            _isOrderPdfLoading.value = true
            try {
                // With no title given, a kind of "ci" in any letter case gets "Commercial
                // Invoice", and every other kind gets "Sales Order".
                openOrderPdfForTracking(
                    trackingId,
                    kind,
                    title ?: if (kind.equals("ci", true)) "Commercial Invoice" else "Sales Order",
                )
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not open PDF")
                Log.e("OrderDesk", "openLifecyclePdf", e)
            } finally {
                // Reset in finally so the loading flag goes back to false whether the PDF opened
                // or the call threw.
                _isOrderPdfLoading.value = false
            }
        }
    }

}
