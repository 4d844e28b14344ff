package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.OrderMatchRunDetail
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class OrderDeskViewModel(internal val deps: NexoraViewModelDeps) {
    private val _orderMatchDetail         = MutableStateFlow<OrderMatchRunDetail?>(null)
    private val _isOrderDeskDeleting      = MutableStateFlow(false)

    /** Deletes the selected filled orders in one request and refreshes the order lists on success. */
    fun deleteSelectedFilledOrders(ids: List<Long>) {
        // Drops duplicates and non-positive ids before sending, so [3, 3, 0, -1, 5] becomes [3,
        // 5], and an all-invalid list sends no request.
        val clean = ids.distinct().filter { it > 0L }
        if (clean.isEmpty()) return
        deps.scope.launch {
            _isOrderDeskDeleting.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) { deps.showSnackbar("Not logged in"); return@launch }
                val resp = deps.apiWithWakeRetry {
                    deleteSelectedFilledOrdersResponse(token, clean)
                }
                val body = resp.body()
                if (resp.isSuccessful && body?.status == "success") {
                    clearFilledOrderDetail()
                    // Also clears the match detail when it points at a deleted order; a null
                    // detail or null id never matches, since the set holds only ids.
                    if (_orderMatchDetail.value?.filledOrderId in clean.toSet()) {
                        clearOrderMatchDetail()
                    }
                    // Falls back to the number of ids sent when the server omits its deleted
                    // count.
                    deps.showSnackbar("Deleted ${body.deleted ?: clean.size} filled order(s)")
                    fetchFilledOrders()
                    fetchOrderMatchRuns()
                    fetchOrderLifecycleList()
                    refreshMyDayFoSeasonQuiet()
                } else {
                    deps.showSnackbar(body?.error ?: plainHttpError("Bulk delete failed", resp))
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Bulk delete failed")
                Log.e("OrderDesk", "deleteSelectedFilledOrders", e)
            } finally {
                // Runs after the early not-logged-in return and after failures too, so the
                // deleting flag is always reset.
                _isOrderDeskDeleting.value = false
            }
        }
    }

    /**
     * Deletes one tracked order, then refreshes the lifecycle and match-run lists on success.
     */
    fun deleteOrderTracking(trackingId: Long) {
        deps.scope.launch {
            _isOrderDeskDeleting.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) { deps.showSnackbar("Not logged in"); return@launch }
                val resp = deps.apiWithWakeRetry {
                    deleteOrderTrackingResponse(token, trackingId)
                }
                val body = resp.body()
                if (resp.isSuccessful && body?.success == true) {
                    deps.showSnackbar("Order deleted")
                    fetchOrderLifecycleList()
                    fetchOrderMatchRuns()
                } else {
                    deps.showSnackbar(body?.error?.message ?: plainHttpError("Delete failed", resp))
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Delete failed")
                Log.e("OrderDesk", "deleteOrderTracking", e)
            } finally {
                _isOrderDeskDeleting.value = false
            }
        }
    }
}
