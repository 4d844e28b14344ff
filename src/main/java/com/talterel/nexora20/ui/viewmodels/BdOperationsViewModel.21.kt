package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.TaDistributorTargetDeleteRequest
import com.talterel.nexora20.data.model.TaMonthlyData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    private val _isTaSaving = MutableStateFlow(false)

    private val _taMonthly = MutableStateFlow<TaMonthlyData?>(null)
    private val _taMonthlyYearMonth = MutableStateFlow<String?>(null)
    private val _isTaMonthlyLoading = MutableStateFlow(false)

    /**
     * Delete a per-distributor target for the given year.
     *
     * @param yearId year identifier
     * @param distributorName "Others" or a specific distributor name
     * @param onDone callback with true if deleted, false otherwise
     */
    fun deleteTaDistributorTarget(yearId: Long, distributorName: String, onDone: ((Boolean) -> Unit)? = null) {
        val name = distributorName
        deps.scope.launch {
            _isTaSaving.value = true
            try {
                // If there is no token, the call returns without a snackbar or onDone. The finally
                // block still clears the saving flag.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry {
                    deps.api.deleteTaDistributorTarget(
                        token = token,
                        request = TaDistributorTargetDeleteRequest(yearId = yearId, distributorName = name)
                    )
                }
                val body = resp.body()
                if (resp.isSuccessful && body?.success == true) {
                    loadTaDistributorTargets(yearId, force = true)
                    loadTaBreakup(yearId, force = true)
                    fetchMyDay(token, showWakeUi = false)
                    // The match is case-insensitive, so "others" also gives "Others target
                    // removed".
                    val msg = if (name.equals("Others", ignoreCase = true)) "Others" else "Distributor"
                    deps.showSnackbar("$msg target removed")
                    onDone?.invoke(true)
                    return@launch
                }
                deps.showSnackbar(body?.error?.message ?: "Unable to delete target")
                onDone?.invoke(false)
            } catch (t: Exception) {
                Log.e("BdOps", "deleteTaDistributorTarget", t)
                deps.showSnackbar(t.message ?: "Unable to delete target")
                onDone?.invoke(false)
            } finally {
                _isTaSaving.value = false
            }
        }
    }

    fun setTaMonthlyYearMonth(yearMonth: String) {
        val ym = yearMonth.trim()
        // Input shorter than seven characters after trimming changes nothing.
        if (ym.length < 7) return
        _taMonthlyYearMonth.value = ym
        loadTaMonthly(ym, force = true)
    }

    fun loadTaMonthly(yearMonth: String? = null, force: Boolean = false) {
        // A year-month must be passed in or already stored. If both are null, the !! throws here,
        // before the coroutine starts, so the catch below does not handle it.
        val ym = (yearMonth ?: _taMonthlyYearMonth.value)!!.trim()
        if (ym.length < 7) return
        // Only unforced calls are skipped while a load is running, so forced calls can overlap.
        if (!force && _isTaMonthlyLoading.value) return
        deps.scope.launch {
            _isTaMonthlyLoading.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry {
                    deps.api.getTaMonthly(token = token, yearMonth = ym)
                }
                val body = resp.body()
                val data = body?.data
                // A response with no success flag counts as success here. The delete path needs
                // success to be exactly true.
                if (resp.isSuccessful && (body?.success != false) && data != null) {
                    // The month is stored again so that a direct call with a new month keeps the
                    // stored month matching the data shown.
                    _taMonthlyYearMonth.value = ym
                    _taMonthly.value = data
                    return@launch
                }
                deps.showSnackbar(body?.error ?: "Unable to load monthly data")
            } catch (t: Exception) {
                Log.e("BdOps", "loadTaMonthly", t)
                deps.showSnackbar(t.message ?: "Unable to load monthly data")
            } finally {
                _isTaMonthlyLoading.value = false
            }
        }
    }
}
