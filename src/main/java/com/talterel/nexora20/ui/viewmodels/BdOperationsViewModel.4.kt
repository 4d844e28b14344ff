package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.BdMyDayState
import com.talterel.nexora20.data.model.ExecutiveHomeData
import com.talterel.nexora20.data.model.FoSeasonCard
import com.talterel.nexora20.data.model.FyOverviewRow
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// My Day loading flow: reads the cached snapshot, fetches the FY, season and
// home overviews with wake retry, and publishes the combined result or an error.
class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps
) {
    // My Day — BD
    private val _myDay = MutableStateFlow(BdMyDayState())
    private val _myDayError = MutableStateFlow<String?>(null)
    private val _isMyDayLoading = MutableStateFlow(false)

    fun fetchMyDay(providedToken: String? = null, showWakeUi: Boolean = true) {
        deps.scope.launch {
            _isMyDayLoading.value = true
            _myDayError.value = null
            val uid = deps.snapshotUserId()
            if (uid != null) {
                val snap = withContext(Dispatchers.IO) { deps.tokenManager.loadBdMyDayIfFresh(uid) }
                if (snap != null) {
                    _myDay.value = snap
                    if (!deps.isOnline()) deps.refreshOfflineNotice(true)
                }
            }
            if (!deps.isOnline()) {
                val cur = _myDay.value
                if (cur.fyRows.isEmpty() && cur.seasons.isEmpty() && cur.home == null) {
                    _myDayError.value = "No network — open My Day once on Wi‑Fi to save a copy."
                    deps.refreshOfflineNotice(false)
                }
                // Still load PJPs and todos while offline.
                fetchPersonalTodoSummary()
                fetchPjpWeek()
                // This return comes before the try/finally, so the loading flag must be cleared by
                // hand.
                _isMyDayLoading.value = false
                return@launch
            }
            try {
                // Returning here still runs the finally block, so the loading flag clears, but no
                // error is set when there is no token.
                val token = providedToken ?: deps.tokenManager.accessToken.first() ?: return@launch
                val errs = mutableListOf<String>()
                var fyRows = emptyList<FyOverviewRow>()
                var seasons = emptyList<FoSeasonCard>()
                var home: ExecutiveHomeData? = null
                try {
                    // Only this first call may show the wake UI. The later calls pass false, so
                    // that UI is not repeated for one refresh.
                    deps.apiWithWakeRetry(showWakeUi) { fetchFyOverview(token) }.let { r ->
                        if (r.isSuccessful) fyRows = r.body()?.data?.rows ?: emptyList()
                        else errs.add("TA ${r.code()}")
                    }
                } catch (e: Exception) { errs.add("TA: ${e.message}") }
                try {
                    deps.apiWithWakeRetry(showWakeUi = false) { fetchSeasonOverview(token) }.let { r ->
                        if (r.isSuccessful) seasons = r.body()?.seasons ?: emptyList()
                        else errs.add("FO ${r.code()}")
                    }
                } catch (e: Exception) { errs.add("FO: ${e.message}") }
                try {
                    // A body with success == false leaves home null and adds no error string, so
                    // it only counts as an empty section.
                    deps.apiWithWakeRetry(showWakeUi = false) { fetchHome(token) }.let { r ->
                        if (r.isSuccessful && r.body()?.success != false) home = r.body()?.data
                        else if (!r.isSuccessful) errs.add("Home ${r.code()}")
                    }
                } catch (e: Exception) { errs.add("Home: ${e.message}") }
                _myDay.value = BdMyDayState(fyRows = fyRows, seasons = seasons, home = home)
                if (uid != null) withContext(Dispatchers.IO) { deps.cacheMyDay(uid) }
                deps.clearOfflineNoticeIfOnline()
                fetchPersonalTodoSummary()
                fetchPjpWeek()
                // An error shows only when at least one call failed and all three sections came
                // back empty. A section that succeeded but returned nothing raises no error.
                if (errs.isNotEmpty() && fyRows.isEmpty() && seasons.isEmpty() && home == null)
                    _myDayError.value = errs.joinToString(" · ")
            } catch (e: Exception) {
                val cur = _myDay.value
                // An error replaces the view only when there is nothing useful to show. Otherwise
                // the offline notice is shown instead.
                if (cur.home == null && cur.fyRows.isEmpty()) _myDayError.value = e.message
                else deps.refreshOfflineNotice(true)
                Log.e("BdOps", "Error fetching My Day", e)
            } finally { _isMyDayLoading.value = false }
        }
    }

}
