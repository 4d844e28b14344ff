package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {

    private val _dsrCompetitorBrands = MutableStateFlow<List<String>>(emptyList())

    fun fetchDsrCompetitorBrands() {
        deps.scope.launch {
            try {
                val bdUid = deps.snapshotUserId()
                // Show locally cached brands first while nothing is loaded yet
                if (bdUid != null && _dsrCompetitorBrands.value.isEmpty()) {
                    val cached = withContext(Dispatchers.IO) { fetchCachedBrands(bdUid) }
                    if (!cached.isNullOrEmpty()) _dsrCompetitorBrands.value = cached
                }
                // When offline or logged out, the cached list stays as the visible state.
                if (!deps.isOnline()) return@launch
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val r = deps.repository.listDsrCompetitorBrands(token)
                if (r.isSuccessful) {
                    val body = r.body()
                    val list = body?.data ?: emptyList()
                    // Fall back to the server's default brands when none are stored
                    val resolved = if (list.isNotEmpty()) list else (body?.defaults ?: emptyList())
                    // A successful but empty result clears the shown list, while the cache keeps
                    // its last non-empty value.
                    _dsrCompetitorBrands.value = resolved
                    if (bdUid != null && resolved.isNotEmpty()) {
                        // Empty lists are never cached, so the next cold start still shows earlier
                        // brands.
                        withContext(Dispatchers.IO) { cacheBrands(bdUid, resolved) }
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged, and the list keeps its previous value.
                Log.e("BdOps", "fetchDsrCompetitorBrands", e)
            }
        }
    }

    fun addDsrCompetitorBrand(name: String, onDone: (Boolean) -> Unit = {}) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone(false)
                    return@launch
                }
                val r = deps.repository.addDsrCompetitorBrand(token, name.trim())
                val body = r.body()
                // A missing body or a missing success flag counts as success; only an explicit
                // false fails. A success with empty data still falls through to the failure
                // message.
                if (r.isSuccessful && (body == null || body.success != false)) {
                    val list = body?.data
                    if (!list.isNullOrEmpty()) {
                        _dsrCompetitorBrands.value = list
                        deps.showSnackbar("Brand saved on server")
                        onDone(true)
                        return@launch
                    }
                }
                // This is the shared failure path for a non-2xx status, success == false, or an
                // empty returned list.
                deps.showSnackbar(body?.error?.message ?: "Could not add brand on server")
                onDone(false)
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not add brand on server")
                Log.e("BdOps", "addDsrCompetitorBrand", e)
                onDone(false)
            }
        }
    }

}
