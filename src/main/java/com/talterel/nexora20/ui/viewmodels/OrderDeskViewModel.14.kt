package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.FilledOrderSummary
import com.talterel.nexora20.data.model.OrderMatchRunSummary
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class OrderDeskViewModel(
    internal val deps: NexoraViewModelDeps,
) {

    private val _orderMatchRuns = MutableStateFlow<List<OrderMatchRunSummary>>(emptyList())

    /**
     * Offline, an unsuccessful response, an explicit success=false or any exception leaves the
     * current runs unchanged; errors are only logged.
     */
    suspend fun refreshOrderMatchRunsQuiet(token: String) {
        if (!deps.isOnline()) return
        try {
            val response = deps.apiWithWakeRetry {
                deps.repository.getOrderMatchList(token)
            }
            if (!response.isSuccessful) return
            val body = response.body()
            // A missing body is not rejected here; it falls through and replaces the runs with an
            // empty list.
            if (body?.success == false) return
            val runs = body?.data?.runs ?: emptyList()
            _orderMatchRuns.value = runs
            // Persist the fetched runs for offline use when a user is signed in
            deps.snapshotUserId()?.let { uid ->
                withContext(Dispatchers.IO) {
                    deps.offlineCache.save(uid, "order_match_runs", runs)
                }
            }
        } catch (e: Exception) {
            Log.w("AuthViewModel", "refreshOrderMatchRunsQuiet", e)
        }
    }

    fun foAlreadyMatchedZip(order: FilledOrderSummary, zipName: String?): Boolean {
        if (zipName == null) return false
        // Locale.US keeps lowercasing independent of the device locale.
        val z = zipName.trim().lowercase(Locale.US)
        if (z.isBlank()) return false
        val id = order.id ?: return false
        // A match needs the same order id and the same zip name, compared trimmed and lowercased.
        return _orderMatchRuns.value.any { run ->
            run.filledOrderId == id &&
                run.soSourceFilename?.trim()?.lowercase(Locale.US) == z
        }
    }

    fun foPickCandidates(
        orders: List<FilledOrderSummary>,
        buyerLabel: String,
        soCategoryHint: String?,
        soStreamHint: String?,
        zipName: String?,
    ): List<FilledOrderSummary> {
        val available = orders.filterNot { foAlreadyMatchedZip(it, zipName) }
        // Fall back to every order when all of them were already matched to this zip
        val pool = if (available.isNotEmpty()) available else orders
        // Orders scoring zero or less are dropped; ties go to the newer createdAt, then the higher
        // id.
        return pool
            .map { order -> order to scoreFoForBuyer(order, buyerLabel, soCategoryHint, soStreamHint, zipName) }
            .filter { (_, score) -> score > 0.0 }
            .sortedWith(
                compareByDescending<Pair<FilledOrderSummary, Double>> { (_, score) -> score }
                    .thenByDescending { (order, _) -> order.createdAt }
                    .thenByDescending { (order, _) -> order.id }
            )
            .map { (order, _) -> order }
    }

}
