package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.FilledOrderDetailResponse
import com.talterel.nexora20.data.model.OrderMatchRunDetail
import com.talterel.nexora20.data.model.OrderMatchRunSummary
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class OrderDeskViewModel(
    internal val deps: NexoraViewModelDeps
) {
    private val _filledOrderDetail = MutableStateFlow<FilledOrderDetailResponse?>(null)

    // Loading / error state for the filled order detail.
    private val _isFilledOrderDetailLoading = MutableStateFlow(false)

    private val _filledOrderDetailError = MutableStateFlow<String?>(null)

    private val _orderMatchRuns = MutableStateFlow<List<OrderMatchRunSummary>>(emptyList())
    private val _orderMatchDetail = MutableStateFlow<OrderMatchRunDetail?>(null)

    // Delete operations (Order Desk)
    private val _isOrderDeskDeleting = MutableStateFlow(false)
    val isOrderDeskDeleting: StateFlow<Boolean> = _isOrderDeskDeleting

    fun openFilledOrderDetail(orderId: Long) {
        deps.scope.launch {
            // Clear the previous order and error first so stale data is not shown while the new
            // order loads.
            _filledOrderDetail.value = null
            _filledOrderDetailError.value = null
            _isFilledOrderDetailLoading.value = true
            try {
                // Returning early still runs finally, so the loading flag is reset.
                val t = deps.tokenManager.accessToken.first() ?: run {
                    _filledOrderDetailError.value = "Not logged in"
                    return@launch
                }
                val r = deps.apiWithWakeRetry { openFilledOrderDetailResponse(t, orderId) }
                if (r.isSuccessful) {
                    val body = r.body()
                    // A successful response without filledOrder is treated as a failure, using the
                    // server's error text or "Order not found".
                    if (body?.filledOrder != null) {
                        _filledOrderDetail.value = body
                    } else {
                        _filledOrderDetailError.value = body?.error ?: "Order not found"
                    }
                } else {
                    // The error body is cut to 200 characters before the session check and any
                    // message.
                    val err = r.errorBody()?.string()?.take(200)
                    if (deps.isSessionDead(r.code(), err)) {
                        _filledOrderDetailError.value = deps.authFailureMessage(r.code(), err)
                        deps.markSessionExpired()
                    } else {
                        _filledOrderDetailError.value = plainHttpError("Could not load order", r)
                    }
                }
            } catch (e: Exception) {
                _filledOrderDetailError.value = e.message ?: "Failed to load order"
                Log.e("OrderDesk", "openFilledOrderDetail", e)
            } finally {
                _isFilledOrderDetailLoading.value = false
            }
        }
    }

    fun clearFilledOrderDetail() {
        _filledOrderDetail.value = null
        _filledOrderDetailError.value = null
        _isFilledOrderDetailLoading.value = false
    }

    fun deleteFilledOrder(orderId: Long) {
        deps.scope.launch {
            _isOrderDeskDeleting.value = true
            try {
                val t = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val r = deps.apiWithWakeRetry { deleteFilledOrderResponse(t, orderId) }
                val body = r.body()
                // HTTP success alone is not enough. The body must also report status "success",
                // otherwise the body error or the HTTP error is shown.
                if (r.isSuccessful && body?.status == "success") {
                    // Only clear the open detail when it is the order just deleted, so a different
                    // order stays on screen.
                    if (_filledOrderDetail.value?.filledOrder?.id == orderId) {
                        clearFilledOrderDetail()
                    }
                    // Counted from the cached match runs before they are refreshed. A non-zero
                    // count only changes the snackbar wording.
                    val linkedRuns = _orderMatchRuns.value.count { it.filledOrderId == orderId }
                    if (_orderMatchDetail.value?.filledOrderId == orderId) {
                        clearOrderMatchDetail()
                    }
                    deps.showSnackbar(
                        if (linkedRuns > 0) {
                            "Filled order deleted — Sales Orders kept (unmatched)"
                        } else {
                            "Filled order deleted"
                        },
                    )
                    // Reload every list that may reference the deleted order.
                    fetchFilledOrders()
                    fetchOrderMatchRuns()
                    fetchOrderLifecycleList()
                    refreshMyDayFoSeasonQuiet()
                } else {
                    deps.showSnackbar(body?.error ?: plainHttpError("Delete failed", r))
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Delete failed")
                Log.e("OrderDesk", "deleteFilledOrder", e)
            } finally {
                // Runs on early return and on exceptions, so the delete flag never stays set.
                _isOrderDeskDeleting.value = false
            }
        }
    }

}
