package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BdOperationsViewModel internal constructor(
    internal val deps: NexoraViewModelDeps
) {
    private val _dsrVisitIssues = MutableStateFlow<List<String>>(emptyList())

    fun fetchDsrVisitIssues() {
        deps.scope.launch {
            try {
                val uid = deps.snapshotUserId()
                // Disk is read only while memory is empty, so a list already fetched is not
                // replaced by an older cached one.
                if (uid != null && _dsrVisitIssues.value.isEmpty()) {
                    val disk = withContext(Dispatchers.IO) {
                        loadCachedDsrVisitIssues(uid)
                    }
                    if (!disk.isNullOrEmpty()) _dsrVisitIssues.value = disk
                }
                // When offline, whatever came from the cache stays shown.
                if (!deps.isOnline()) return@launch
                val token = deps.tokenManager.getAccessToken().first() ?: return@launch
                val response = deps.repository.listDsrVisitIssues(token)
                if (response.isSuccessful) {
                    // Fall back to the server defaults when no issues are returned
                    val items = response.body()?.data.orEmpty()
                        .ifEmpty { response.body()?.defaults.orEmpty() }
                    // An empty result from both data and defaults keeps the current list and
                    // leaves the cache untouched.
                    if (items.isNotEmpty()) {
                        _dsrVisitIssues.value = items
                        if (uid != null) {
                            withContext(Dispatchers.IO) {
                                cacheDsrVisitIssues(uid, items)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures are only logged; the list keeps its last value.
                android.util.Log.e("BdOps", "fetchDsrVisitIssues", e)
            }
        }
    }

    /**
     * Adds a DSR visit issue on the server. Passes true to [onDone] only when the
     * server returned the updated issue list.
     */
    fun addDsrVisitIssue(name: String, onDone: (Boolean) -> Unit = {}) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.getAccessToken().first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone(false)
                    return@launch
                }
                val response = deps.apiWithWakeRetry {
                    addDsrVisitIssueRequest(token, name)
                }
                val body = response.body()
                // A missing body or missing success flag still counts as success, so only an
                // explicit false fails the call.
                val ok = response.isSuccessful && (body?.success != false)
                // An empty list is treated as a failure, so the shown issues are never blanked by
                // this call.
                val list = body?.data?.takeIf { it.isNotEmpty() }
                if (ok && list != null) {
                    _dsrVisitIssues.value = list
                    deps.showSnackbar("Issue saved on server")
                    onDone(true)
                } else {
                    deps.showSnackbar(
                        body?.error?.message ?: "Could not add issue on server"
                    )
                    onDone(false)
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not add issue on server")
                android.util.Log.e("BdOps", "addDsrVisitIssue", e)
                onDone(false)
            }
        }
    }

}
