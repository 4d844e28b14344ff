package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.TaBreakupData
import com.talterel.nexora20.data.model.TaDistributorTargetsData
import com.talterel.nexora20.data.model.TaOthersLinesData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
    private val _taDistributorTargets: MutableStateFlow<Map<Long, TaDistributorTargetsData>>,
    private val _taBreakupByYear: MutableStateFlow<Map<Long, TaBreakupData>>,
    private val _taOthersLinesByYear: MutableStateFlow<Map<Long, TaOthersLinesData>>,
    private val _taTargetsLoadingYearId: MutableStateFlow<Long?>
) {

    /**
     * onDone is called exactly once, with false on any failure or exception.
     */
    fun saveTaAchievementChannels(yearId: Long, manual: Boolean, so: Boolean, ci: Boolean, onDone: (Boolean) -> Unit = {}) {
        deps.scope.launch {
            try {
                // A missing token is sent as an empty string, whereas the loaders stop silently.
                val token = deps.tokenManager.accessToken.first().orEmpty()
                val resp = deps.apiWithWakeRetry { api ->
                    api.updateTaAchievementChannels(token, yearId, manual, so, ci)
                }
                if (resp.isSuccessful && resp.body()?.data != null) {
                    // Forced reload replaces this year's cached breakup so it reflects the new
                    // channels.
                    loadTaBreakup(yearId, force = true)
                    deps.showSnackbar("Achievement channels updated")
                    onDone(true)
                } else {
                    deps.showSnackbar(resp.body()?.error ?: "Unable to update achievement channels")
                    onDone(false)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "saveTaAchievementChannels", e)
                deps.showSnackbar(e.message ?: "Unable to update achievement channels")
                onDone(false)
            }
        }
    }

    fun loadTaDistributorTargets(yearId: Long, force: Boolean = false) {
        // A cached year returns at once without touching the loading flag; force refetches and
        // overwrites the entry.
        if (!force && _taDistributorTargets.value.containsKey(yearId)) return
        deps.scope.launch {
            _taTargetsLoadingYearId.value = yearId
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry { it.fetchDistributorTargets(token, yearId) }
                val body = resp.body()
                val data = body?.data
                // A missing success flag counts as success; only an explicit false is rejected.
                if (resp.isSuccessful && body?.success != false && data != null) {
                    // A new map is assigned rather than mutated so the StateFlow sees a changed
                    // value and emits.
                    _taDistributorTargets.value = _taDistributorTargets.value + (yearId to data)
                } else {
                    deps.showSnackbar(body?.error ?: "Unable to load distributor targets")
                }
            } catch (e: Exception) {
                Log.e("BdOps", "loadTaDistributorTargets", e)
                deps.showSnackbar(e.message ?: "Unable to load distributor targets")
            } finally {
                // Clear the flag only if it still names this year; a later load for another year
                // may have replaced it, and clearing it here would hide that year's loading state.
                // This also runs when no token is found.
                if (_taTargetsLoadingYearId.value == yearId) {
                    _taTargetsLoadingYearId.value = null
                }
            }
        }
    }

    fun loadTaBreakup(yearId: Long, force: Boolean = false) {
        if (!force && _taBreakupByYear.value.containsKey(yearId)) return
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry { it.fetchBreakup(token, yearId) }
                val body = resp.body()
                val data = body?.data
                if (resp.isSuccessful && body?.success != false && data != null) {
                    _taBreakupByYear.value = _taBreakupByYear.value + (yearId to data)
                } else if (force) {
                    deps.showSnackbar(body?.error ?: "Unable to load achievement")
                }
            } catch (e: Exception) {
                Log.e("BdOps", "loadTaBreakup", e)
                if (force) deps.showSnackbar(e.message ?: "Unable to load achievement")
            }
        }
    }

    fun loadTaYearDetail(yearId: Long, force: Boolean = false) {
        loadTaDistributorTargets(yearId, force)
        loadTaBreakup(yearId, force)
        loadTaOthersLinesAsync(yearId, force = force)
    }

    /**
     * Cached years are dropped, so the next non-forced load fetches again.
     */
    fun clearTaWorkspaceCaches() {
        _taDistributorTargets.value = emptyMap()
        _taBreakupByYear.value = emptyMap()
        _taOthersLinesByYear.value = emptyMap()
    }

}
