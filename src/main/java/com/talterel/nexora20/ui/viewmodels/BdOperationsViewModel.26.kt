package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.PjpWeekData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    private val _isPjpWeekLoading = MutableStateFlow(false)
    private val _pjpWeek = MutableStateFlow<PjpWeekData?>(null)

    private val _pjpWeekOffset = MutableStateFlow(0)

    private var pjpWeekSnapBackJob: Job? = null

    /**
     * Pull the BD's recurring PJP for a week.
     *  [weekOffset] 0 = current week, +1 = next week (clamped to ±12 before the request).
     */
    fun fetchPjpWeek(weekOffset: Int) {
        deps.scope.launch {
            _isPjpWeekLoading.value = true
            try {
                // Dual-source read:
                // 1) HYDRATE from the local cache first, so a week shows even offline;
                // 2) if online, REFRESH from the server (the response's weekOffset is
                //    authoritative) and re-store the current week.
                val uid = deps.snapshotUserId()
                // Hydrate only when nothing is shown, so the cached current week never replaces a
                // week already on screen.
                if (uid != null && _pjpWeek.value == null) {
                    withContext(Dispatchers.IO) { cachedPjpWeek(uid) }?.let { _pjpWeek.value = it }
                }
                if (deps.isOnline) {
                    val token = deps.tokenManager.accessToken.first()
                    if (token != null) {
                        // For example, an offset of 15 requests week 12.
                        val clamped = weekOffset.coerceIn(-12, 12)
                        // Set before the request so a quick second shift builds on the week just
                        // asked for, not the last one served.
                        _pjpWeekOffset.value = clamped
                        // One wake-retry on the week request.
                        val resp = deps.apiWithWakeRetry {
                            apiService.getPjpWeek("Bearer $token", clamped)
                        }
                        if (resp.isSuccessful && resp.body()?.success == true) {
                            val data = resp.body()?.data
                            _pjpWeek.value = data
                            // Only the current week is cached; the requested weekOffset is
                            // checked, and clamping leaves 0 unchanged.
                            if (uid != null && data != null && weekOffset == 0) {
                                withContext(Dispatchers.IO) { storePjpWeek(uid, data) }
                            }
                            // The server's offset wins; if the body carries no data, the clamped
                            // request stands.
                            val served = data?.weekOffset ?: clamped
                            _pjpWeekOffset.value = served
                            schedulePjpWeekSnapBack(served)
                        } else {
                            schedulePjpWeekSnapBack(clamped)
                        }
                    }
                } else {
                    // Offline: the cached week (if any) stays; flag it and leave the
                    // week free to return to "this" on its own.
                    if (_pjpWeek.value != null) deps.refreshOfflineNotice(true)
                    schedulePjpWeekSnapBack(_pjpWeekOffset.value)
                }
            } catch (e: Exception) {
                // Whatever week is on screen stays; never wipe.
                schedulePjpWeekSnapBack(_pjpWeekOffset.value)
            } finally {
                // Runs on every path, including a missing token or a thrown error.
                _isPjpWeekLoading.value = false
            }
        }
    }

    /** Flip the week window by [delta] weeks. */
    fun shiftPjpWeek(delta: Int) = fetchPjpWeek(_pjpWeekOffset.value + delta)

    /**
     * After 2 min on a non-current week, snap back to the current week — and say
     * so, so the jump home is never silent. Any pending snap-back is cancelled first.
     */
    fun schedulePjpWeekSnapBack(offset: Int) {
        // At most one snap-back is pending; an offset of 0 only cancels it.
        pjpWeekSnapBackJob?.cancel()
        if (offset == 0) return
        pjpWeekSnapBackJob = deps.scope.launch {
            delay(120_000L)
            // Re-checked when the timer fires, since the user may already be back on the current
            // week.
            if (_pjpWeekOffset.value != 0) {
                fetchPjpWeek(0)
                deps.showSnackbar("PJP week reset to this week")
            }
        }
    }
}
