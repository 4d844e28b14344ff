package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.BulkDeleteData
import com.talterel.nexora20.data.model.OrderMatchMultiSoConflict
import com.talterel.nexora20.data.model.OrderMatchRunDetail
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// This file shows part 22 of 26 of OrderDeskViewModel: the delete actions for
// sales orders and bulk-selected order match runs, with their result handling.
// Members used here but declared in other parts:
//   fun fetchOrderLifecycleList(notifyOnSuccess: Boolean = false)
//   fun fetchOrderMatchRuns(...)
//   fun openOrderMatchDetail(runId: Long, ...)
//   fun clearOrderMatchDetail()
class OrderDeskViewModel(internal val deps: NexoraViewModelDeps) {
    private val _orderMatchDetail = MutableStateFlow<OrderMatchRunDetail?>(null)
    private val _orderMatchMultiSoConflict = MutableStateFlow<OrderMatchMultiSoConflict?>(null)
    private val _isOrderDeskDeleting = MutableStateFlow(false)


    fun deleteOrderMatchSo(runId: Long, soNumber: String) {
        val so = soNumber.trim()
        // A blank SO number is a silent no-op.
        if (so.isEmpty()) return
        deps.scope.launch {
            _isOrderDeskDeleting.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val response = deps.apiWithWakeRetry {
                    deleteOrderMatchSoResponse(token, runId, so)
                }
                if (response.isSuccessful && response.body()?.success == true) {
                    _orderMatchMultiSoConflict.value = null
                    // The server reports "deleted_run_id" when removing the SO also removed the whole run.
                    val runGone = ((response.body()?.data as? Map<*, *>)?.get("deleted_run_id") != null)
                    deps.showSnackbar("Sales order $so deleted")
                    fetchOrderMatchRuns()
                    deps.bd?.fetchDistributorPaymentStatus(true)
                    // An open detail is reopened only when its run still exists, so the view
                    // refreshes without reloading a run that is gone.
                    if (runGone) {
                        clearOrderMatchDetail()
                    } else if (_orderMatchDetail.value != null) {
                        openOrderMatchDetail(runId)
                    }
                } else {
                    // Message priority is the success body's error, then the parsed error body,
                    // then a generic HTTP message.
                    val msg = response.body()?.error?.message
                        ?: deps.parseHttpErrorMessage(response.errorBody()?.string())
                        ?: plainHttpError("Delete failed", response)
                    deps.showSnackbar(msg)
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Delete failed")
                Log.e("OrderDesk", "deleteOrderMatchSo", e)
            } finally {
                // Runs on every exit path, including the "Not logged in" early return and
                // exceptions, so the flag never stays true.
                _isOrderDeskDeleting.value = false
            }
        }
    }

    fun deleteSelectedOrderMatchRuns(ids: List<Long>) {
        // Duplicates and non-positive ids are dropped before sending, so [3, 3, 0, 5] becomes [3,
        // 5]; if nothing is left, no request is made and the deleting flag is never set.
        val unique = ids.distinct().filter { it > 0L }
        if (unique.isEmpty()) return
        deps.scope.launch {
            _isOrderDeskDeleting.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val response = deps.apiWithWakeRetry {
                    deleteSelectedOrderMatchRunsResponse(token, unique)
                }
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    // The detail is cleared unconditionally, because any of the deleted runs may
                    // be the one on screen.
                    clearOrderMatchDetail()
                    // If the payload is not BulkDeleteData, the count shown falls back to the
                    // number of ids sent, which may differ from what the server actually removed.
                    val del = (body.data as? BulkDeleteData)?.deleted ?: unique.size
                    deps.showSnackbar("Deleted $del match(es)")
                    fetchOrderMatchRuns()
                    deps.bd?.fetchDistributorPaymentStatus(true)
                } else {
                    val msg = body?.error?.message ?: plainHttpError("Bulk delete failed", response)
                    deps.showSnackbar(msg)
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Bulk delete failed")
                Log.e("OrderDesk", "deleteSelectedOrderMatchRuns", e)
            } finally {
                _isOrderDeskDeleting.value = false
            }
        }
    }

}
