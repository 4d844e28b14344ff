package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.DsrMarketVisit
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    private val _dsrVisits = MutableStateFlow<List<DsrMarketVisit>>(emptyList())
    private val _isDsrLoading = MutableStateFlow(false)
    private val _dsrError = MutableStateFlow<String?>(null)
    /** Open days reported by the server for the Day Summary date. */
    private val _dsrOpenDates = MutableStateFlow<List<String>>(emptyList())
    /** Day Summary: server-confirmed CLOSED working day for the selected date. */
    private val _dsrWorkingDayClosed = MutableStateFlow<String?>(null)

    /**
     * Load market visits for DSR. Pass [date] for a single day, or [from] + [to] for a date range.
     */
    fun fetchDsrVisits(from: String? = null, to: String? = null, date: String? = null) {
        deps.scope.launch {
            _isDsrLoading.value = true
            _dsrError.value = null
            // The cache key is the single date, or else "from_" plus the range start. With
            // neither, nothing is cached or restored.
            val cacheDate = date?.takeIf { it.isNotBlank() }
                ?: from?.let { "from_$it" }
            val uid = deps.snapshotUserId()
            // The cache is read only while nothing is shown, so a refresh never replaces visible
            // visits with older cached ones.
            if (uid != null && cacheDate != null && _dsrVisits.value.isEmpty()) {
                val cached = withContext(Dispatchers.IO) { loadCachedVisits(uid, cacheDate) }
                if (cached != null && cached.isNotEmpty()) {
                    _dsrVisits.value = cached
                    if (!deps.isOnline()) deps.refreshOfflineNotice(true)
                }
            }
            if (!deps.isOnline()) {
                if (_dsrVisits.value.isEmpty()) {
                    _dsrError.value = "No network — visits from last online session only."
                }
                // This return comes before the try, so the finally block never resets the loading
                // flag here.
                _isDsrLoading.value = false
                return@launch
            }
            try {
                // A missing token ends the load without setting an error.
                val token = deps.tokenManager.getAccessToken().first() ?: return@launch

                if (!date.isNullOrBlank()) {
                    val openDaysRes = deps.repository.getDsrOpenDays(token, date)
                    val body = openDaysRes.body()?.data
                    if (openDaysRes.isSuccessful && openDaysRes.body()?.success == true) {
                        _dsrOpenDates.value = body?.openDates ?: emptyList()
                        // A closed day clears the list and skips the visits fetch. The finally
                        // block still clears loading.
                        if (body?.dayClosed == true) {
                            _dsrWorkingDayClosed.value = date
                            _dsrVisits.value = emptyList()
                            if (uid != null) {
                                withContext(Dispatchers.IO) { loadWorkingDayVisits(uid, date) }
                            }
                            deps.clearOfflineNoticeIfOnline()
                            return@launch
                        }
                        // Clears the closed marker only when it belongs to this date.
                        if (_dsrWorkingDayClosed.value == date) _dsrWorkingDayClosed.value = null
                    }
                }

                val response =
                    deps.apiWithWakeRetry {
                        fetchVisitsResponse(token, from, to, date)
                    }
                if (response.isSuccessful) {
                    val list = response.body()?.data.orEmpty()
                    _dsrVisits.value = list
                    if (uid != null && cacheDate != null) {
                        withContext(Dispatchers.IO) { saveCachedVisits(uid, cacheDate, list) }
                    }
                    deps.clearOfflineNoticeIfOnline()
                } else if (_dsrVisits.value.isEmpty()) {
                    _dsrError.value = "Load failed: ${response.code()}"
                }
            } catch (e: Exception) {
                // With visits already on screen, a failure keeps them and shows the offline notice
                // instead of an error.
                if (_dsrVisits.value.isEmpty()) {
                    _dsrError.value = e.message
                } else {
                    deps.refreshOfflineNotice(true)
                }
                Log.e("BdOps", "fetchDsrVisits", e)
            } finally {
                _isDsrLoading.value = false
            }
        }
    }

}
