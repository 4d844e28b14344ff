package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.DsrMarketVisitRequest
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    private val _dsrPlacementCategories = MutableStateFlow<List<String>>(emptyList())

    fun fetchDsrPlacementCategories() {
        deps.scope.launch {
            try {
                val uid = deps.snapshotUserId()
                // The disk cache is read only while nothing is in memory, so it never overwrites a
                // list already fetched; offline users still get the last saved list.
                if (uid != null && _dsrPlacementCategories.value.isEmpty()) {
                    val cached = withContext(Dispatchers.IO) { cachedDsrPlacementCategories(uid) }
                    if (!cached.isNullOrEmpty()) _dsrPlacementCategories.value = cached
                }
                if (!deps.isOnline()) return@launch
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.listDsrPlacementCategories(token)
                if (response.isSuccessful) {
                    val body = response.body()
                    var list = body?.data ?: emptyList()
                    // Server defaults are used only when the user's own list is empty. If both are
                    // empty, the current list and cache stay unchanged.
                    if (list.isEmpty()) list = body?.defaults ?: emptyList()
                    if (list.isNotEmpty()) {
                        _dsrPlacementCategories.value = list
                        if (uid != null) {
                            // Caching is keyed by user, so nothing is written when the user id is
                            // unknown.
                            withContext(Dispatchers.IO) { cacheDsrPlacementCategories(uid, list) }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("BdOps", "fetchDsrPlacementCategories", e)
            }
        }
    }

    fun addDsrPlacementCategory(name: String, onDone: (Boolean) -> Unit = {}) {
        deps.scope.launch {
            try {
                // Every path, including exceptions, calls onDone exactly once.
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in")
                    onDone(false)
                    return@launch
                }
                val response = deps.apiWithWakeRetry {
                    deps.repository.addDsrPlacementCategory(
                        token,
                        mapOf("name" to name),
                    )
                }
                val body = response.body()
                // A missing success flag counts as success; only an explicit false fails the add.
                if (response.isSuccessful && body != null && body.success != false) {
                    val list = body.data
                    // An empty or missing list is treated as a failure, so a successful response
                    // without data still reports an error and keeps the current categories.
                    if (!list.isNullOrEmpty()) {
                        _dsrPlacementCategories.value = list
                        deps.showSnackbar("Category saved on server")
                        onDone(true)
                        return@launch
                    }
                }
                val msg = body?.error?.message ?: "Could not add category on server"
                deps.showSnackbar(msg)
                onDone(false)
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not add category on server")
                Log.e("BdOps", "addDsrPlacementCategory", e)
                onDone(false)
            }
        }
    }

    /** Distributor drafts, new-distributor intel, or a new AWD without a linked distributor sync an approach. */
    private fun shouldSyncApproachFromVisit(req: DsrMarketVisitRequest): Boolean =
        req.draftPartyKind.equals("distributor", ignoreCase = true) ||
            (req.visitIntelJson ?: "").contains("new_distributor_qa") ||
            (req.visitIntelJson ?: "").contains("New distributor", ignoreCase = true) ||
            (
                req.existingOrNew.equals("New", ignoreCase = true) &&
                    req.channelType.equals("AWD", ignoreCase = true) &&
                    req.linkedDistributorId == null
                )

}
