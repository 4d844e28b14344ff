package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.DistributorPaymentStatusItem
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Refreshes distributor payment status: reads cached rows, checks connectivity,
// fetches the latest status from the API and updates the loading, list and error state flows.
class BdOperationsViewModel internal constructor(
    internal val deps: NexoraViewModelDeps,
) {

    // ── Distributor payment status ──

    private val _isDistributorPaymentStatusLoading = MutableStateFlow(false)

    private val _distributorPaymentStatus = MutableStateFlow<List<DistributorPaymentStatusItem>>(emptyList())

    private val _distributorPaymentStatusError = MutableStateFlow<String?>(null)

    fun fetchDistributorPaymentStatus(force: Boolean = false, showWakeUi: Boolean = false) {
        // Without force, a call made while a load runs is dropped. With force, a second load can
        // run alongside the first.
        if (!force && _isDistributorPaymentStatusLoading.value) return
        deps.scope.launch {
            val fallbackErr = "Unable to load payment status"
            _isDistributorPaymentStatusLoading.value = true
            _distributorPaymentStatusError.value = null
            val uid = deps.snapshotUserId()
            // Show the disk cache immediately, but only while the in-memory list is still empty,
            // so a refresh never re-applies an older cached copy over freshly loaded data.
            if (uid != null && _distributorPaymentStatus.value.isEmpty()) {
                val cached = withContext(Dispatchers.IO) { fetchCachedDistributorPaymentStatus(uid) }
                if (!cached.isNullOrEmpty()) {
                    _distributorPaymentStatus.value = cached
                    if (!deps.isOnline()) {
                        deps.refreshOfflineNotice(true)
                    }
                }
            }
            // Offline calls stop before reading the token, and an error shows only when no cached
            // rows are on screen.
            if (!deps.isOnline()) {
                if (_distributorPaymentStatus.value.isEmpty()) {
                    _distributorPaymentStatusError.value =
                        "No network — open Payment Status once on Wi‑Fi to save a copy."
                    deps.refreshOfflineNotice(false)
                } else {
                    _distributorPaymentStatusError.value = null
                    deps.refreshOfflineNotice(true)
                }
                _isDistributorPaymentStatusLoading.value = false
                return@launch
            }
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _distributorPaymentStatusError.value = "Not logged in"
                    // This return still passes through finally, which clears the loading flag.
                    return@launch
                }

                val response = deps.apiWithWakeRetry(showWakeUi) {
                    deps.api.getDistributorPaymentStatus("Bearer $token")
                }
                val body = response.body()
                // Only an explicit success == false counts as failure, so a successful response
                // with an empty body or a missing flag still replaces the list.
                if (response.isSuccessful && (body == null || body.success != false)) {
                    // A missing data or distributors field becomes an empty list, which clears the
                    // rows on screen and is cached as empty.
                    val list = body?.data?.distributors ?: emptyList()
                    _distributorPaymentStatus.value = list
                    _distributorPaymentStatusError.value = null
                    if (uid != null) {
                        withContext(Dispatchers.IO) { saveDistributorPaymentStatusCache(uid, list) }
                    }
                    deps.clearOfflineNoticeIfOnline()
                } else {
                    // When rows are already showing, a failed request keeps them, hides the error
                    // and shows the offline notice.
                    if (_distributorPaymentStatus.value.isNotEmpty()) {
                        _distributorPaymentStatusError.value = null
                        deps.refreshOfflineNotice(true)
                    } else {
                        _distributorPaymentStatusError.value =
                            plainHttpError(fallbackErr, response)
                    }
                }
            } catch (e: Exception) {
                Log.e("BdOps", "fetchDistributorPaymentStatus", e)
                if (_distributorPaymentStatus.value.isNotEmpty()) {
                    _distributorPaymentStatusError.value = null
                    deps.refreshOfflineNotice(true)
                } else {
                    // Falls back to the generic text when the exception carries no message.
                    _distributorPaymentStatusError.value = e.message ?: fallbackErr
                }
            } finally {
                _isDistributorPaymentStatusLoading.value = false
            }
        }
    }


}
