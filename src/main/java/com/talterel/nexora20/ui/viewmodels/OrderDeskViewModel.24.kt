package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import com.talterel.nexora20.data.model.OrderMatchRunSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OrderDeskViewModel(
    internal val deps: NexoraViewModelDeps
) {

    private val _orderMatchRuns = MutableStateFlow<List<OrderMatchRunSummary>>(emptyList())
    private val _isOrderMatchLoading = MutableStateFlow(false)
    private val _orderMatchError = MutableStateFlow<String?>(null)

    fun fetchOrderMatchRuns(notifyOnSuccess: Boolean) {
        fetchAutoMatchNeedsAttention()
        deps.scope.launch {
            _isOrderMatchLoading.value = true
            _orderMatchError.value = null
            val userId = deps.snapshotUserId()
            // Show the saved copy first while the list is still empty.
            if (userId != null && _orderMatchRuns.value.isEmpty()) {
                withContext(Dispatchers.IO) { cachedOrderMatchRuns(userId) }
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { cached ->
                        _orderMatchRuns.value = cached
                        if (!deps.isOnline()) deps.refreshOfflineNotice(hasCache = true)
                    }
            }

            if (!deps.isOnline()) {
                if (_orderMatchRuns.value.isEmpty()) {
                    _orderMatchError.value = "No network \u2014 open Order Desk once on Wi\u2011Fi to save a copy."
                    deps.refreshOfflineNotice(hasCache = false)
                } else {
                    _orderMatchError.value = null
                    deps.refreshOfflineNotice(hasCache = true)
                }
                // This return happens before the try, so the loading flag must be cleared here by
                // hand.
                _isOrderMatchLoading.value = false
                return@launch
            }

            try {
                val token = deps.tokenManager.accessToken.first()
                    ?: run {
                        _orderMatchError.value = "Not logged in"
                        // This return is inside the try, so the finally block still clears the
                        // loading flag.
                        return@launch
                    }

                val response = deps.apiWithWakeRetry(needsBackend = !notifyOnSuccess) {
                    requestOrderMatchList("Bearer $token")
                }
                // A missing body or a missing success field counts as success. Only an explicit
                // false is treated as a failure.
                if (response.isSuccessful && response.body()?.success != false) {
                    // A response with no data replaces the shown list and the saved copy with an
                    // empty list.
                    val runs = response.body()?.data?.runs ?: emptyList()
                    _orderMatchRuns.value = runs
                    _orderMatchError.value = null
                    if (userId != null) {
                        withContext(Dispatchers.IO) { recordOrderMatchRuns(userId, runs) }
                    }
                    deps.clearOfflineNoticeIfOnline()
                    if (notifyOnSuccess) {
                        deps.showSnackbar("Sales Orders refreshed")
                    }
                } else {
                    // The error body is read once and reused for both checks below. It is cut to
                    // 400 characters.
                    val errorBody = response.errorBody()?.string()?.take(400)
                    val sessionGone = deps.isSessionDead(response.code(), errorBody)
                    if (sessionGone) {
                        _orderMatchError.value = deps.authFailureMessage(response.code(), errorBody)
                        deps.markSessionExpired()
                    } else if (_orderMatchRuns.value.isNotEmpty()) {
                        _orderMatchError.value = null
                        deps.refreshOfflineNotice(hasCache = true)
                    } else {
                        _orderMatchError.value = response.body()?.error?.message
                            ?: deps.parseHttpErrorMessage(errorBody)
                            ?: plainHttpError("Could not load Order Match list", response)
                    }
                }
            } catch (e: Exception) {
                // Same rule as a failed response: any shown list stays, and the error appears only
                // when nothing is shown.
                if (_orderMatchRuns.value.isNotEmpty()) {
                    _orderMatchError.value = null
                    deps.refreshOfflineNotice(hasCache = true)
                } else {
                    _orderMatchError.value = e.message ?: "Failed to load Order Match"
                }
                Log.e("OrderDesk", "fetchOrderMatchRuns", e)
            } finally {
                _isOrderMatchLoading.value = false
            }
        }
    }

}
