package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.AutoMatchLogEntry
import com.talterel.nexora20.data.model.OrderLifecycleListItem
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

internal class OrderDeskViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    /** Tracking records shown on Order Desk. */
    private val _orderLifecycleList = MutableStateFlow<List<OrderLifecycleListItem>>(emptyList())
    private val _isOrderLifecycleLoading = MutableStateFlow(false)
    private val _orderLifecycleError = MutableStateFlow<String?>(null)

    /** Auto-match log entries that need attention. */
    private val _autoMatchNeedsAttention = MutableStateFlow<List<AutoMatchLogEntry>>(emptyList())

    fun fetchOrderLifecycleList(notifyOnSuccess: Boolean = false) {
        deps.scope.launch {
            _isOrderLifecycleLoading.value = true
            _orderLifecycleError.value = null
            val uid = deps.snapshotUserId()
            // Show the locally saved copy first when nothing is loaded yet.
            if (uid != null && _orderLifecycleList.value.isEmpty()) {
                // The cache is read only while the list is empty, so a refresh never swaps loaded
                // rows for the saved copy.
                val cached = withContext(Dispatchers.IO) { loadCachedOrderLifecycleList(uid) }
                if (cached != null && cached.isNotEmpty()) {
                    _orderLifecycleList.value = cached
                    if (!deps.isOnline()) deps.refreshOfflineNotice(true)
                }
            }

            if (!deps.isOnline()) {
                if (_orderLifecycleList.value.isEmpty()) {
                    _orderLifecycleError.value = "No network — open Order Desk once on Wi‑Fi to save a copy."
                    deps.refreshOfflineNotice(false)
                } else {
                    _orderLifecycleError.value = null
                    deps.refreshOfflineNotice(true)
                }
                // The loading flag is cleared here because this early return comes before the try,
                // so the finally block never runs for it.
                _isOrderLifecycleLoading.value = false
                return@launch
            }

            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _orderLifecycleError.value = "Not logged in"
                } else {
                    val resp = deps.apiWithWakeRetry(silent = !notifyOnSuccess) { api.orderLifecycleList("Bearer $token") }
                    // A missing body or a missing success flag still counts as success, so a 2xx
                    // with no body replaces the list with an empty one.
                    if (resp.isSuccessful && resp.body()?.success != false) {
                        val rows = resp.body()?.data?.trackingRecords ?: emptyList()
                        _orderLifecycleList.value = rows
                        _orderLifecycleError.value = null
                        if (uid != null) {
                            // An empty result is saved too, which overwrites any earlier copy.
                            withContext(Dispatchers.IO) { saveOrderLifecycleList(uid, rows) }
                        }
                        deps.clearOfflineNoticeIfOnline()
                        if (notifyOnSuccess) deps.showSnackbar("Commercial Invoices refreshed")
                    } else {
                        val errDetail = resp.errorBody()?.string()?.take(200)
                        // The expired-session check runs before the stale-data fallback, so a dead
                        // login is never hidden behind rows that are already shown.
                        if (deps.isSessionDead(resp.code(), errDetail)) {
                            _orderLifecycleError.value = deps.authFailureMessage(resp.code(), errDetail)
                            deps.markSessionExpired()
                        } else if (_orderLifecycleList.value.isNotEmpty()) {
                            _orderLifecycleError.value = null
                            deps.refreshOfflineNotice(true)
                        } else {
                            _orderLifecycleError.value =
                                resp.body()?.error?.message
                                    ?: plainHttpError("Could not load SO/CI list", resp)
                        }
                    }
                }
            } catch (e: Exception) {
                // This keeps the same rule for thrown errors: stale rows stay visible and the
                // error text is used only when the list is empty.
                if (_orderLifecycleList.value.isNotEmpty()) {
                    _orderLifecycleError.value = null
                    deps.refreshOfflineNotice(true)
                } else {
                    _orderLifecycleError.value = e.message ?: "Failed to load SO/CI list"
                }
                Log.e("OrderDesk", "fetchOrderLifecycleList", e)
            } finally {
                _isOrderLifecycleLoading.value = false
            }
        }
    }

    /** Loads the auto-match entries that need attention; failures are only logged. */
    fun fetchAutoMatchNeedsAttention() {
        deps.scope.launch {
            if (!deps.isOnline()) return@launch
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry(silent = false) { api.autoMatchLog("Bearer $token") }
                if (resp.isSuccessful && resp.body()?.success != false) {
                    val entries = resp.body()?.data?.entries ?: emptyList()
                    // Entries are replaced only on success, so a failed or offline call keeps the
                    // previous list.
                    _autoMatchNeedsAttention.value = entries
                }
            } catch (e: Exception) {
                Log.e("OrderDesk", "fetchAutoMatchNeedsAttention", e)
            }
        }
    }

}
