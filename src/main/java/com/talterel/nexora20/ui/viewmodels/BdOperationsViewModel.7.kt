package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.TaBreakupData
import com.talterel.nexora20.data.model.TaManualCategoryCatalogItem
import com.talterel.nexora20.data.model.TaOthersLinesData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    /**
     * Keyed by year id; each cached breakup holds its own copy of the category catalog.
     */
    private val _taBreakupByYear = MutableStateFlow<Map<Long, TaBreakupData>>(emptyMap())

    fun addTaManualCategory(
        name: String,
        onDone: (ok: Boolean, catalog: List<TaManualCategoryCatalogItem>) -> Unit
    ) {
        deps.scope.launch {
            try {
                // With no access token the callback reports failure without showing a snackbar.
                val token = deps.tokenManager.accessToken.first() ?: run {
                    onDone(false, emptyList())
                    return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    deps.repository.addTaManualCategory(token, name)
                }
                val body = resp.body()
                val catalog = body?.data?.catalog ?: emptyList()
                // Success needs a non-empty catalog here, so an empty one counts as failure;
                // delete accepts an empty catalog. A missing body or missing success flag does not
                // block success.
                if (resp.isSuccessful && body?.success != false && catalog.isNotEmpty()) {
                    // Push the refreshed catalog into every cached year's breakup.
                    _taBreakupByYear.value = _taBreakupByYear.value.mapValues { (_, v) ->
                        v.copy(catalog = catalog)
                    }
                    onDone(true, catalog)
                } else {
                    // The error message is preferred over the top-level message, then the fixed
                    // text.
                    val msg = body?.error?.message ?: body?.message ?: "Could not add category"
                    deps.showSnackbar(msg)
                    onDone(false, emptyList())
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not add category")
                onDone(false, emptyList())
            }
        }
    }

    fun deleteTaManualCategory(
        name: String,
        onDone: (ok: Boolean, catalog: List<TaManualCategoryCatalogItem>) -> Unit = { _, _ -> }
    ) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    onDone(false, emptyList())
                    return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    deps.repository.deleteTaManualCategory(token, name)
                }
                val body = resp.body()
                val catalog = body?.data?.catalog ?: emptyList()
                // An empty catalog is accepted, and it then replaces every cached year's catalog
                // with an empty list.
                if (resp.isSuccessful && body?.success != false) {
                    // Push the refreshed catalog into every cached year's breakup.
                    _taBreakupByYear.value = _taBreakupByYear.value.mapValues { (_, v) ->
                        v.copy(catalog = catalog)
                    }
                    onDone(true, catalog)
                } else {
                    val msg = body?.error?.message ?: body?.message ?: "Could not remove category"
                    deps.showSnackbar(msg)
                    onDone(false, emptyList())
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not remove category")
                onDone(false, emptyList())
            }
        }
    }

    suspend fun loadTaOthersLines(yearId: Long): TaOthersLinesData? {
        val token = deps.tokenManager.accessToken.first() ?: return null
        // Request failures are logged and give null rather than propagating to the caller.
        val resp = try {
            deps.apiWithWakeRetry { deps.repository.getTaOthersLines(token, yearId) }
        } catch (e: Exception) {
            Log.e("BdOps", "loadTaOthersLines", e)
            return null
        }
        return try {
            // A null body or null data also yields null.
            if (resp.isSuccessful && resp.body()?.success != false) resp.body()?.data else null
        } catch (e: Exception) {
            Log.e("BdOps", "loadTaOthersLines", e)
            null
        }
    }

}
