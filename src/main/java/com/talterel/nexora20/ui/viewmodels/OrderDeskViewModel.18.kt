package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.FilledOrderSummary
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import com.talterel.nexora20.util.isServerWakeHttpCode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OrderDeskViewModel(
    // Shared dependencies: scope, token manager, network state, offline notice and session helpers.
    internal val deps: NexoraViewModelDeps
) {

    // Loading flag, filled orders list and error message for the filled orders view.
    private val _isFilledOrdersLoading = MutableStateFlow(false)
    private val _filledOrders = MutableStateFlow<List<FilledOrderSummary>>(emptyList())
    private val _filledOrdersError = MutableStateFlow<String?>(null)

    // Loads filled orders, showing the cached copy first while the list is still empty.
    fun fetchFilledOrders(notifyOnSuccess: Boolean = true) {
        deps.scope.launch {
            try {
                _isFilledOrdersLoading.value = true
                _filledOrdersError.value = null
                val currentUserId = deps.snapshotUserId()
                // The cache is read only while the list is empty, so a refresh never overwrites
                // data already in memory with an older copy.
                if (currentUserId != null && _filledOrders.value.isEmpty()) {
                    val cached = withContext(Dispatchers.IO) { cachedFilledOrders(currentUserId) }
                    if (!cached.isNullOrEmpty()) {
                        _filledOrders.value = cached
                        if (!deps.isOnline()) deps.refreshOfflineNotice(true)
                    }
                }
                // Offline, the call stops before reading the token; a cached list clears the error
                // instead of showing one.
                if (!deps.isOnline()) {
                    if (_filledOrders.value.isEmpty()) {
                        _filledOrdersError.value = "No network — open Order Desk once on Wi‑Fi to save a copy."
                        deps.refreshOfflineNotice(false)
                    } else {
                        _filledOrdersError.value = null
                        deps.refreshOfflineNotice(true)
                    }
                    return@launch
                }
                val token = deps.tokenManager.accessToken.first()
                if (token != null) {
                    // Silent refreshes (notifyOnSuccess false) also hide the server-wake banner.
                    val response = deps.apiWithWakeRetry(suppressWakeBanner = !notifyOnSuccess) {
                        deps.apiService.getFilledOrders("Bearer $token")
                    }
                    if (response.isSuccessful) {
                        // A missing body counts as zero orders, and that empty list is cached,
                        // replacing the saved copy.
                        val orders = response.body()?.filledOrders ?: emptyList()
                        _filledOrders.value = orders
                        _filledOrdersError.value = null
                        if (currentUserId != null) withContext(Dispatchers.IO) { cacheFilledOrders(currentUserId, orders) }
                        deps.clearOfflineNoticeIfOnline()
                        if (notifyOnSuccess) deps.showSnackbar("Filled orders refreshed")
                    } else {
                        // Only the first 200 characters of the error body are read.
                        val errBody = response.errorBody()?.string()?.take(200)
                        // The session check runs before the cached-list branch, so an unusable
                        // session is reported even when a saved list is on screen.
                        if (deps.isSessionDead(response.code(), errBody)) {
                            _filledOrdersError.value = deps.authFailureMessage(response.code(), errBody)
                            // The session cannot be used any more; mark it expired.
                            deps.markSessionExpired()
                        } else if (_filledOrders.value.isNotEmpty()) {
                            // Server hiccup but we already show the last saved list.
                            _filledOrdersError.value = null
                            deps.refreshOfflineNotice(true)
                        } else if (isServerWakeHttpCode(response.code())) {
                            _filledOrdersError.value =
                                "Server still starting. Pull to refresh in a moment."
                        } else {
                            _filledOrdersError.value =
                                plainHttpError("Could not load filled orders", response)
                        }
                    }
                } else {
                    _filledOrdersError.value = "Not logged in"
                }
            } catch (e: CancellationException) {
                // Rethrow cancellation so the catch-all below does not treat a cancelled load as a
                // network failure or keep the coroutine running.
                throw e
            } catch (e: Exception) {
                if (_filledOrders.value.isNotEmpty()) {
                    _filledOrdersError.value = null
                    deps.refreshOfflineNotice(true)
                } else {
                    _filledOrdersError.value =
                        "Could not reach server for filled orders. Check internet, then Refresh."
                }
                Log.e("OrderDesk", "Error fetching filled orders", e)
            } finally {
                // Runs on every exit, including the offline early return and cancellation, so the
                // loading flag never stays true.
                _isFilledOrdersLoading.value = false
            }
        }
    }

}
