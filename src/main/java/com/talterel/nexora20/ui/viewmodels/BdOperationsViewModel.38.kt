package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    private val _dsrLowStockReasons = MutableStateFlow<List<String>>(emptyList())

    /** Loads the DSR low-stock reasons: cached list first, then the server's list (data, else defaults). */
    fun fetchDsrLowStockReasons() {
        deps.scope.launch {
            try {
                val uid = deps.snapshotUserId()
                // Read the cache only while the list is still empty, so a list already loaded is
                // not replaced by an older cached one.
                if (uid != null && _dsrLowStockReasons.value.isEmpty()) {
                    val cached = withContext(Dispatchers.IO) {
                        BdOperationsPreferences.getCachedDsrReasons(deps.appContext, uid)
                    }
                    if (cached != null && cached.isNotEmpty()) {
                        _dsrLowStockReasons.value = cached
                    }
                }
                // When offline, the work stops after the cache step, so the cached list is what
                // remains shown.
                if (!deps.isOnline()) return@launch
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.listDsrLowStockReasons(token)
                if (response.isSuccessful) {
                    val body = response.body()
                    val reasons =
                        body?.data?.takeIf { it.isNotEmpty() }
                            ?: body?.defaults
                            ?: emptyList()
                    // If the server gives no reasons at all, the cached or current list stays as
                    // it is.
                    if (reasons.isNotEmpty()) {
                        _dsrLowStockReasons.value = reasons
                        if (uid != null) {
                            withContext(Dispatchers.IO) {
                                BdOperationsPreferences.setCachedDsrReasons(deps.appContext, uid, reasons)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("BdOps", "fetchDsrLowStockReasons", e)
            }
        }
    }

    /** Adds a reason on the server and replaces the list with the one the server returns. */
    fun addDsrLowStockReason(name: String, onDone: (Boolean) -> Unit = {}) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone(false)
                    return@launch
                }
                val response =
                    deps.apiWithWakeRetry {
                        deps.repository.addDsrLowStockReasonResponse(token, name)
                    }
                val body = response.body()
                // A body that reports success == false is treated as a failure even when the HTTP
                // status is successful.
                if (!response.isSuccessful || (body != null && body.success == false) ||
                    body?.data.isNullOrEmpty()
                ) {
                    val msg =
                        body?.error?.message
                            ?: "Could not add reason on server"
                    deps.showSnackbar(msg)
                    onDone(false)
                    return@launch
                }
                // The check above sends a null body to the error branch, because a null body gives
                // null data, so body is non-null here.
                _dsrLowStockReasons.value = body!!.data.orEmpty()
                deps.showSnackbar("Reason saved on server")
                onDone(true)
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not add reason on server")
                Log.e("BdOps", "addDsrLowStockReason", e)
                onDone(false)
            }
        }
    }
}
