package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.TaManualCategoryAmount
import com.talterel.nexora20.data.model.TaOthersLinesData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
    private val _taOthersLinesByYear: MutableStateFlow<Map<Long, TaOthersLinesData>>,
    private val _isTaSaving: MutableStateFlow<Boolean>,
) {

    fun loadTaOthersLinesAsync(yearId: Long, onResult: (TaOthersLinesData?) -> Unit = {}, forceRefresh: Boolean = false) {
        // Serve the cached lines unless a refresh is forced
        val cached = _taOthersLinesByYear.value[yearId]
        if (!forceRefresh && cached != null) {
            // On a cache hit the callback runs synchronously, before this call returns.
            onResult(cached)
            return
        }
        deps.scope.launch {
            val data = loadTaOthersLines(yearId)
            if (data != null) {
                // A failed load leaves any earlier cache entry in place; the caller still gets
                // null.
                _taOthersLinesByYear.value = _taOthersLinesByYear.value + (yearId to data)
            }
            onResult(data)
        }
    }

    fun saveTaOthersLines(
        yearId: Long,
        targetRupees: Double,
        lines: List<Pair<String, Double>>,
        categories: List<Pair<String, Double>> = emptyList(),
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            _isTaSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    return@launch
                }
                // Names are trimmed and negative amounts become 0, then blank names and amounts of
                // 0.5 or less are dropped: (" Fuel ", 12.0) is sent as ("Fuel", 12.0), while
                // ("Fuel", 0.4) is not sent.
                val cleaned = lines
                    .map { (c, a) -> c.trim() to a.coerceAtLeast(0.0) }
                    .filter { (c, a) -> c.isNotBlank() && a > 0.5 }
                val catPayload = categories
                    .map { (n, a) -> n.trim() to a.coerceAtLeast(0.0) }
                    .filter { (n, a) -> n.isNotBlank() && a > 0.5 }
                    .map { (n, a) ->
                        TaManualCategoryAmount(categoryName = n, amount = a)
                    }
                val response = deps.apiWithWakeRetry {
                    deps.apiService.saveTaOthers(
                        "Bearer $token",
                        com.talterel.nexora20.data.model.TaOthersSaveRequest(
                            fiscalYearId = yearId,
                            lines = cleaned.map { (c, a) ->
                                com.talterel.nexora20.data.model.TaOthersLineSaveRequest(c, a)
                            },
                            categories = catPayload,
                        )
                    )
                }
                val body = response.body()
                // A missing body still counts as success; only an explicit success == false or a
                // non-2xx status fails the save.
                val ok = response.isSuccessful && (body == null || body.success != false)
                if (!ok) {
                    val msg = body?.message ?: plainHttpError("Unable to save Others", response)
                    deps.showSnackbar(msg)
                    onDone?.invoke(false)
                    return@launch
                }
                val narr = body?.data?.totalAchievementNarration
                deps.showSnackbar(if (narr != null) "Others saved · Ach $narr" else "Others saved")
                onDone?.invoke(true)
                // Forced so the cached lines for this year are replaced by what the server now
                // holds.
                loadTaOthersLinesAsync(yearId, forceRefresh = true)
                loadTaDistributorTargets(yearId, true)
                loadTaBreakup(yearId, true)
                fetchMyDay(token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "saveTaOthersLines", e)
                deps.showSnackbar(e.message ?: "Unable to save Others")
                onDone?.invoke(false)
            } finally {
                // Runs on every path, including the early returns and cancellation, so the saving
                // flag never stays true.
                _isTaSaving.value = false
            }
        }
    }
}
