package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.CiDistributorOverview
import com.talterel.nexora20.data.model.OrderLifecycleDetail
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HopViewModel internal constructor(internal val deps: NexoraViewModelDeps) {

    private val _isOrderDetailLoading = MutableStateFlow(false)
    private val _orderDetail = MutableStateFlow<OrderLifecycleDetail?>(null)
    private val _orderDetailError = MutableStateFlow<String?>(null)

    private val _isCiDistributorOverviewLoading = MutableStateFlow(false)
    private val _ciDistributorOverview = MutableStateFlow<CiDistributorOverview?>(null)
    private val _ciDistributorOverviewError = MutableStateFlow<String?>(null)

    fun openOrderDetail(trackingId: Long) {
        deps.scope.launch {
            // Old results are cleared first so a previous order never shows while the new one
            // loads.
            _orderDetail.value = null
            _orderDetailError.value = null
            _isOrderDetailLoading.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _orderDetailError.value = "Not logged in"
                    return@launch
                }
                val response = deps.apiWithWakeRetry {
                    deps.api.getOrderLifecycleDetail("Bearer $token", trackingId)
                }
                val body = response.body()
                // An HTTP failure or an explicit success=false is an error. A successful response
                // with no body or no data falls through to "Order not found".
                if (!response.isSuccessful || body?.success == false) {
                    _orderDetailError.value = body?.error?.message
                        ?: "Order error: ${response.code()}"
                } else {
                    _orderDetail.value = body?.data
                    if (_orderDetail.value == null) {
                        _orderDetailError.value = "Order not found"
                    }
                }
            } catch (e: Exception) {
                _orderDetailError.value = e.message ?: "Failed to load order"
                Log.e("Hop", "openOrderDetail", e)
            } finally {
                // This also runs on the "Not logged in" early return, so loading never stays true.
                _isOrderDetailLoading.value = false
            }
        }
    }

    /**
     * A load already running is not cancelled and can still write its result after this.
     */
    fun clearOrderDetail() {
        _orderDetail.value = null
        _orderDetailError.value = null
        _isOrderDetailLoading.value = false
    }

    fun openCiDistributorOverview(
        distributorName: String,
        trackingIds: List<Long>,
        focusInvoiceNo: String? = null,
        seasonLabel: String? = null,
        categoryLabel: String? = null
    ) {
        // Duplicates and non-positive IDs are dropped, e.g. [5, 5, 0, -2, 7] becomes [5, 7]. If
        // none remain, nothing launches and the current overview state is left as it was.
        val ids = trackingIds.distinct().filter { it > 0L }
        if (ids.isEmpty()) return
        deps.scope.launch {
            _ciDistributorOverview.value = null
            _ciDistributorOverviewError.value = null
            _isCiDistributorOverviewLoading.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _ciDistributorOverviewError.value = "Not logged in"
                    return@launch
                }
                // One thrown fetch cancels the others and lands in catch. A response without data
                // is only dropped, so partial results still build an overview. The list is sorted
                // by trackingId, highest first.
                val details = coroutineScope {
                    ids.map { trackingId ->
                        async {
                            val response = deps.apiWithWakeRetry {
                                deps.api.getOrderLifecycleDetail("Bearer $token", trackingId)
                            }
                            response.body()?.data
                        }
                    }
                        .awaitAll()
                        .filterNotNull()
                }.sortedByDescending { it.trackingId }
                if (details.isEmpty()) {
                    _ciDistributorOverviewError.value = "No CI details found"
                } else {
                    // A blank name falls back to the first detail's distributorName, then
                    // "Distributor". Blank or whitespace-only labels become null.
                    _ciDistributorOverview.value = CiDistributorOverview(
                        distributorName.ifBlank { details.firstOrNull()?.distributorName ?: "Distributor" },
                        details,
                        focusInvoiceNo?.trim()?.takeIf { it.isNotEmpty() },
                        seasonLabel?.trim()?.takeIf { it.isNotEmpty() },
                        categoryLabel?.trim()?.takeIf { it.isNotEmpty() }
                    )
                }
            } catch (e: Exception) {
                _ciDistributorOverviewError.value = e.message ?: "Failed to load CIs"
                Log.e("Hop", "openCiDistributorOverview", e)
            } finally {
                _isCiDistributorOverviewLoading.value = false
            }
        }
    }

    fun clearCiDistributorOverview() {
        _ciDistributorOverview.value = null
        _ciDistributorOverviewError.value = null
        _isCiDistributorOverviewLoading.value = false
    }

}
