package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.OrderMatchMultiSoConflict
import com.talterel.nexora20.data.model.OrderMatchRunDetail
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class OrderDeskViewModel(internal val deps: NexoraViewModelDeps) {

    private val _isOrderDeskDeleting = MutableStateFlow(false)

    private val _orderMatchDetail = MutableStateFlow<OrderMatchRunDetail?>(null)

    private val _orderMatchMultiSoConflict = MutableStateFlow<OrderMatchMultiSoConflict?>(null)

    fun deleteSelectedOrderTracking(ids: List<Long>) {
        // Duplicates and non-positive ids are dropped first. If nothing is left, no request is
        // sent and the deleting flag is never set.
        val uniq = ids.distinct().filter { it > 0L }
        if (uniq.isEmpty()) return
        deps.scope.launch {
            _isOrderDeskDeleting.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val res = deps.apiWithWakeRetry {
                    OrderApiClient.api.bulkDeleteRequest(
                        tenantBearer(token),
                        BulkDeleteOrdersRequest(ids = uniq)
                    )
                }
                val body = res.body()
                if (res.isSuccessful && body?.success == true) {
                    // The server's own count is preferred. The number of ids sent is only the
                    // fallback, e.g. 3 sent and no count returned shows "Deleted 3 order(s)".
                    val n = body.data?.deleted ?: uniq.size
                    deps.showSnackbar("Deleted $n order(s)")
                    fetchOrderLifecycleList()
                    fetchOrderMatchRuns()
                    return@launch
                }
                val msg = body?.error?.message ?: plainHttpError("Bulk delete failed", res)
                deps.showSnackbar(msg)
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Bulk delete failed")
                Log.e("OrderDesk", "deleteSelectedOrderTracking", e)
            } finally {
                _isOrderDeskDeleting.value = false
            }
        }
    }

    fun clearOrderMatchMultiSoConflict() {
        _orderMatchMultiSoConflict.value = null
    }

    fun deleteOrderMatchRun(runId: Long, confirmAll: Boolean = false) {
        deps.scope.launch {
            _isOrderDeskDeleting.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val res = deps.apiWithWakeRetry {
                    OrderApiClient.api.deleteOrderMatchRunRequest(
                        tenantBearer(token),
                        runId,
                        confirmAll
                    )
                }
                val body = res.body()
                if (res.isSuccessful && body?.success == true) {
                    // The open detail is cleared only when it shows the run just deleted.
                    if (_orderMatchDetail.value?.id == runId) clearOrderMatchDetail()
                    _orderMatchMultiSoConflict.value = null
                    deps.showSnackbar("Order match deleted")
                    fetchOrderMatchRuns()
                    // This refresh is skipped when deps.bd is null.
                    deps.bd?.fetchDistributorPaymentStatus(true)
                    return@launch
                }
                // The error body can be read only once, so the single string is reused by both
                // parsers below.
                val raw = res.errorBody()?.string()
                val err = body?.error ?: deps.parseApiError(raw)
                // Blank SO numbers are trimmed away, so a conflict is raised only when at least
                // one real SO number remains.
                val multiSo = err?.soNumbers?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
                // The run spans several SOs: surface a conflict so the user can confirm deleting all of them
                if (err != null && err.code == "match_run_has_multiple_so" && multiSo.isNotEmpty()) {
                    _orderMatchMultiSoConflict.value = OrderMatchMultiSoConflict(
                        runId,
                        multiSo,
                        err.message
                    )
                    // No snackbar here; the conflict state keeps the runId so the delete can be
                    // retried with confirmAll = true.
                    return@launch
                }
                val msg = err?.message ?: deps.parseHttpErrorMessage(raw) ?: plainHttpError("Delete failed", res)
                deps.showSnackbar(msg)
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Delete failed")
                Log.e("OrderDesk", "deleteOrderMatchRun", e)
            } finally {
                // Runs on every exit, including the early return when there is no token.
                _isOrderDeskDeleting.value = false
            }
        }
    }

}
