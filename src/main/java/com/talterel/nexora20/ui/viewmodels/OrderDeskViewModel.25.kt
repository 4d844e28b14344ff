package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.OrderMatchRunDetail
import com.talterel.nexora20.data.model.OrderMatchRunSummary
import com.talterel.nexora20.data.model.PaymentCollectionResponse
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows part of the class OrderDeskViewModel: the code that opens one
// order match run's detail, loading it from cache, disk and the network.
//
// Members of the class used here, declared elsewhere:
//   fun fetchPaymentCollection(...) (its single parameter has a default value)
class OrderDeskViewModel(
    internal val deps: NexoraViewModelDeps
) {
    private val _orderMatchRuns = MutableStateFlow<List<OrderMatchRunSummary>>(emptyList())
    private val _orderMatchDetail = MutableStateFlow<OrderMatchRunDetail?>(null)
    private val _isOrderMatchDetailLoading = MutableStateFlow(false)
    private val _orderMatchDetailError = MutableStateFlow<String?>(null)
    private val _orderMatchFocusSo = MutableStateFlow<String?>(null)
    private val _paymentCollection = MutableStateFlow<PaymentCollectionResponse?>(null)
    private val _isPaymentCollectionLoading = MutableStateFlow(false)

    // Opens match detail: serves the cached/disk copy at once, then refreshes it
    // from the network when online; offline with no copy shows an explanatory error.
    fun openOrderMatchDetail(runId: Long, focusSoNumber: String?) {
        deps.scope.launch {
            _orderMatchDetailError.value = null
            _orderMatchFocusSo.value = focusSoNumber?.trim()?.ifEmpty { null }

            val summary = _orderMatchRuns.value.find { it.id == runId }
            // Without a cached summary this sets null, so detail left over from a previously
            // opened run is never shown for this one.
            _orderMatchDetail.value = summary?.toDetailPlaceholder()
            _isOrderMatchDetailLoading.value = true

            val uid = deps.snapshotUserId()
            if (uid != null) {
                val disk = withContext(Dispatchers.IO) { readDiskDetail(uid, runId) }
                if (disk != null) {
                    _orderMatchDetail.value = disk
                    if (!deps.isOnline()) {
                        deps.refreshOfflineNotice(inRepo = true)
                    }
                }
            }

            if (!deps.isOnline()) {
                // A summary placeholder counts as a copy here, so the error appears only when
                // neither the list nor the disk had this run.
                if (_orderMatchDetail.value == null) {
                    _orderMatchDetailError.value =
                        "No network — open this match once on Wi‑Fi to save a copy."
                    deps.refreshOfflineNotice(inRepo = false)
                } else {
                    _orderMatchDetailError.value = null
                    deps.refreshOfflineNotice(inRepo = true)
                }
                _isOrderMatchDetailLoading.value = false
                return@launch
            }

            // This starts only when nothing is loaded and no fetch is in flight, so reopening
            // detail does not repeat it.
            if (_paymentCollection.value == null && !_isPaymentCollectionLoading.value) {
                fetchPaymentCollection()
            }

            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _orderMatchDetailError.value = "Not logged in"
                    // The finally block still runs on this return, so the loading flag is cleared.
                    return@launch
                }

                val response = withContext(Dispatchers.IO) {
                    deps.apiService.getOrderMatchDetail("Bearer $token", runId)
                }
                // A missing body or a null success flag still counts as success; only an explicit
                // false is a failure.
                if (response.isSuccessful && response.body()?.success != false) {
                    val detail = response.body()?.data?.run
                    // This is assigned even when null, so "Match not found" replaces the
                    // placeholder or disk copy rather than sitting beside it.
                    _orderMatchDetail.value = detail
                    if (detail != null) {
                        if (uid != null) {
                            withContext(Dispatchers.IO) { cacheMatchDetail(uid, runId, detail) }
                            deps.clearOfflineNoticeIfOnline()
                        }
                    } else {
                        _orderMatchDetailError.value = "Match not found"
                    }
                } else {
                    // The error body is cut to 200 characters before the session check and message
                    // use it.
                    val errBody = response.errorBody()?.string()?.take(200)
                    if (deps.isSessionDead(response.code(), errBody)) {
                        _orderMatchDetailError.value = deps.authFailureMessage(response.code(), errBody)
                        deps.markSessionExpired()
                    } else if (_orderMatchDetail.value != null) {
                        _orderMatchDetailError.value = null
                        deps.refreshOfflineNotice(inRepo = true)
                    } else {
                        _orderMatchDetailError.value =
                            response.body()?.error?.message ?: "Match error: ${response.code()}"
                    }
                }
            } catch (e: Exception) {
                // As with HTTP failures, a copy already on screen hides the exception message.
                if (_orderMatchDetail.value != null) {
                    _orderMatchDetailError.value = null
                    deps.refreshOfflineNotice(inRepo = true)
                } else {
                    _orderMatchDetailError.value = e.message ?: "Failed to load match"
                }
                Log.e("OrderDesk", "openOrderMatchDetail", e)
            } finally {
                _isOrderMatchDetailLoading.value = false
            }
        }
    }
}
