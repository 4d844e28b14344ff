package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.PjpDayRequest
import com.talterel.nexora20.data.model.PjpMonthData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps
) {

    // =========================================================================
    // PJP STATES
    // =========================================================================
    private val _isPjpLoading = MutableStateFlow(false)
    private val _pjpMonth = MutableStateFlow<PjpMonthData?>(null)
    /**
     * This is the month remembered for later refreshes, including the reload after a day is saved.
     */
    private var pjpYearMonth: String? = null
    private val _pjpError = MutableStateFlow<String?>(null)

    // =========================================================================
    // PJP FUNCTIONS — fetch month + save per-day
    // =========================================================================

    private fun readCachedPjpMonth(userId: Long, ym: String?): PjpMonthData? {
        return deps.readCachedKotlinValue<PjpMonthData>(pjpMonthCacheKey(userId, ym), useCompression = true)
    }

    private fun cachePjpMonth(userId: Long, ym: String?, month: PjpMonthData?) {
        deps.writeKotlinCacheRaw(
            pjpMonthCacheKey(userId, ym),
            if (month != null) deps.gson.toJson(month) else null,
            useCompression = true
        )
    }

    fun fetchPjpMonth(yearMonth: String?) {
        // A blank or null month falls back to the last requested one, so a refresh without an
        // argument reloads the same month. It stays null only if no month was ever given.
        val ym = yearMonth?.takeIf { it.isNotBlank() } ?: pjpYearMonth
        pjpYearMonth = ym

        deps.scope.launch {
            _isPjpLoading.value = true
            _pjpError.value = null

            val uid = deps.snapshotUserId()
            // The disk copy is read only when memory is empty, so data already shown is never
            // replaced by an older saved copy.
            val hadMemory = _pjpMonth.value != null

            // Show the saved copy first when nothing is in memory yet.
            if (!hadMemory && uid != null) {
                val disk = withContext(Dispatchers.IO) { readCachedPjpMonth(uid, ym) }
                if (disk != null) {
                    _pjpMonth.value = disk
                    if (!deps.isOnline()) {
                        deps.refreshOfflineNotice(true)
                    }
                }
            }

            if (!deps.isOnline()) {
                if (_pjpMonth.value == null) {
                    _pjpError.value = "No network — open PJP once on Wi‑Fi to save a copy."
                    deps.refreshOfflineNotice(false)
                }
                // This early return skips the finally block below, so loading is cleared here as
                // well.
                _isPjpLoading.value = false
                return@launch
            }

            try {
                val token = deps.tokenManager.accessToken.first()
                if (token != null) {
                    val resp = deps.apiWithWakeRetry { NexoraApiClient.api.fetchPjpMonthResponse(token, ym) }
                    if (resp.isSuccessful && resp.body()?.success == true) {
                        val data = resp.body()?.data
                        _pjpMonth.value = data
                        // Only non-null data is written, so an empty success clears the screen but
                        // leaves the saved copy intact.
                        if (uid != null && data != null) {
                            withContext(Dispatchers.IO) { cachePjpMonth(uid, ym, data) }
                        }
                        deps.clearOfflineNoticeIfOnline()
                    } else if (_pjpMonth.value == null) {
                        // A failed response leaves any shown month untouched and reports an error
                        // only when there is nothing to show.
                        _pjpError.value = resp.body()?.error?.message ?: "Unable to load PJP ($ym)"
                    }
                } else if (_pjpMonth.value == null) {
                    _pjpError.value = "Not logged in"
                }
            } catch (e: Exception) {
                // Errors surface only when nothing is displayed. With data on screen, a failure
                // just flags the offline notice and keeps the stale month.
                if (_pjpMonth.value == null) {
                    _pjpError.value = e.message
                } else {
                    deps.refreshOfflineNotice(true)
                }
            } finally {
                _isPjpLoading.value = false
            }
        }
    }

    /**
     * Saves one PJP day, then reloads the month and week on success.
     */
    fun savePjpDay(planDate: String, body: PjpDayRequest, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) { onDone?.invoke(false); return@launch }
                val resp = deps.apiWithWakeRetry { NexoraApiClient.api.savePjpDayResponse(token, planDate, body) }
                if (resp.isSuccessful && resp.body()?.success == true) {
                    // This reloads the last fetched month, not necessarily the month containing
                    // planDate.
                    fetchPjpMonth(pjpYearMonth)
                    fetchPjpWeek()
                    deps.showSnackbar("PJP day saved")
                    onDone?.invoke(true)
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to save PJP day")
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Unable to save PJP day")
                onDone?.invoke(false)
            }
        }
    }
}
