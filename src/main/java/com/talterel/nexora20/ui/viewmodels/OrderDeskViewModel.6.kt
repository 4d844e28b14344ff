package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.OrderMatchRunDetail
import com.talterel.nexora20.data.model.PaymentCollectionResponse
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class OrderDeskViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    private val _orderMatchDetail = MutableStateFlow<OrderMatchRunDetail?>(null)
    private val _paymentCollection = MutableStateFlow<PaymentCollectionResponse?>(null)
    private val _isPaymentCollectionLoading = MutableStateFlow(false)
    private val _paymentCollectionError = MutableStateFlow<String?>(null)
    private val _pendingOrderPdf = MutableStateFlow<java.io.File?>(null)
    private val _pendingOrderPdfTitle = MutableStateFlow("Document")

    /** Downloads the SO/CI PDF for a tracking id when it isn't cached yet, then shows it in the viewer. */
    suspend fun openOrderPdfForTracking(trackingId: Long, kind: String?, title: String?) {
        // Any kind other than "ci" (any case), including null, falls back to "so", so tracking id
        // 42 becomes "so_42.pdf".
        val k = if (kind.equals("ci", true)) "ci" else "so"
        val dest = deps.partyMasterCache.nexoraDocFile("${k}_$trackingId.pdf")
        // A missing file has length 0, and anything under 80 bytes is treated as not cached, so it
        // is downloaded again.
        if (dest.length() < 80) {
            val token = deps.tokenManager.accessToken.first()
            if (token == null) {
                deps.showSnackbar("Not logged in")
                return
            }
            val r = deps.apiWithWakeRetry(false) { deps.repository.downloadOrderLifecycleFile(token, trackingId, k) }
            if (!r.isSuccessful || r.body() == null) {
                deps.showSnackbar("PDF not on Drive yet \u2014 connect Drive and re-upload")
                return
            }
            try {
                dest.outputStream().use { r.body()!!.byteStream().copyTo(it) }
            } catch (e: Exception) {
                // Remove the partial download
                dest.delete()
                // The partial file is deleted first so that a truncated file of 80 bytes or more
                // is not later taken as cached.
                throw e
            }
        }
        _pendingOrderPdfTitle.value =
            title ?: if (k == "ci") "Commercial Invoice" else "Sales Order"
        // The title is set before the file so an observer of the file already sees the matching
        // title.
        _pendingOrderPdf.value = dest
    }

    /** Resolves the tracking id for an SO number from the order-match detail, then from payment collection orders (case-insensitive). */
    fun resolveTrackingIdForSoNumber(soNumber: String): Long? {
        val so = soNumber.trim()
        // The order-match detail wins over payment collection when both know the SO.
        _orderMatchDetail.value?.documentForSo(so)?.trackingId?.let { return it }
        _paymentCollection.value?.distributors
            ?.flatMap { it.orders ?: emptyList() }
            ?.firstOrNull { o -> o.orderRefNo?.trim()?.equals(so, ignoreCase = true) == true }
            ?.trackingId?.let { return it }
        return null
    }

    fun clearPendingOrderPdf() {
        _pendingOrderPdf.value = null
        _pendingOrderPdfTitle.value = "Document"
    }

    fun fetchPaymentCollection(force: Boolean = false) {
        // Only non-forced calls are skipped while loading, so forced calls can overlap and the
        // first to finish clears the flag.
        if (!force && _isPaymentCollectionLoading.value) return
        deps.scope.launch {
            _isPaymentCollectionLoading.value = true
            _paymentCollectionError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _paymentCollectionError.value = "Not logged in"
                    return@launch
                }
                val response = deps.apiWithWakeRetry { deps.repository.paymentCollectionPlain(token) }
                val body = response.body()
                // A null body, or a body with a null ok, counts as success and is stored as is.
                if (response.isSuccessful && body?.ok != false) {
                    _paymentCollection.value = body
                } else {
                    _paymentCollectionError.value =
                        body?.error ?: plainHttpError("Unable to load payment collection", response)
                }
            } catch (e: Exception) {
                Log.e("OrderDesk", "fetchPaymentCollection", e)
                _paymentCollectionError.value = e.message ?: "Unable to load payment collection"
            } finally {
                // This also runs on the not-logged-in early return, so the flag never stays set.
                _isPaymentCollectionLoading.value = false
            }
        }
    }

}
