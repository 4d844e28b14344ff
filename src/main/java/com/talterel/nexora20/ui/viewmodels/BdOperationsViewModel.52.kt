package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.CallListBatch
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    private val _callListBatches = MutableStateFlow<List<CallListBatch>>(emptyList())
    private val _isCallListLoading = MutableStateFlow(false)
    private val _callListError = MutableStateFlow<String?>(null)

    /**
     * The user id is part of the key, so each account keeps its own saved copy.
     */
    private fun callListCacheKey(userId: Long) = "lists_v1_$userId"

    private fun saveCallListBatches(userId: Long, batches: List<CallListBatch>) {
        // Save failures are ignored; the lists in memory are already updated.
        try {
            deps.offlineVault.store.putString(callListCacheKey(userId), Json.encodeToString(batches))
        } catch (_: Exception) { }
    }

    private fun cachedCallListBatches(userId: Long): List<CallListBatch>? {
        return try {
            deps.offlineVault.store.getString(callListCacheKey(userId), null)
                ?.let { Json.decodeFromString<List<CallListBatch>>(it) }
        } catch (_: Exception) {
            null
        }
    }

    /** Shows the saved copy of the call lists first, then refreshes them from the server when online. */
    fun fetchCallListBatches() {
        deps.scope.launch {
            _isCallListLoading.value = true
            _callListError.value = null
            try {
                val uid = deps.snapshotUserId()
                // The cache is read only when nothing is shown yet, so a repeat fetch never swaps
                // newer in-memory lists for the saved copy.
                if (uid != null && _callListBatches.value.isEmpty()) {
                    val cached = withContext(Dispatchers.IO) { cachedCallListBatches(uid) }
                    if (!cached.isNullOrEmpty()) {
                        _callListBatches.value = cached
                        if (!deps.isOnline()) deps.refreshOfflineNotice(true)
                    }
                }
                if (!deps.isOnline()) {
                    if (_callListBatches.value.isEmpty()) {
                        _callListError.value = "No network — open Call List once on Wi‑Fi to save a copy."
                    }
                    return@launch
                }
                val token = deps.tokenManager.accessToken.first() ?: run {
                    if (_callListBatches.value.isEmpty()) _callListError.value = "Not logged in"
                    return@launch
                }
                val response = deps.repository.listCallListBatches(token)
                val body = response.body()
                // An HTTP success counts unless the body says success is false. A null body or
                // null data is saved as an empty list, replacing any cached copy.
                if (response.isSuccessful && !(body != null && !body.success)) {
                    val list = body?.data ?: emptyList()
                    _callListBatches.value = list
                    if (uid != null) withContext(Dispatchers.IO) { saveCallListBatches(uid, list) }
                } else {
                    if (_callListBatches.value.isEmpty()) {
                        _callListError.value =
                            body?.error?.message ?: plainHttpError("Failed to load call lists", response)
                    }
                }
            } catch (e: Exception) {
                // Errors surface only when there is nothing to show. With lists already shown, the
                // old copy stays and the offline notice is raised instead.
                if (_callListBatches.value.isEmpty()) _callListError.value = e.message
                else deps.refreshOfflineNotice(true)
            } finally {
                // This runs on the early returns too, so loading is always cleared.
                _isCallListLoading.value = false
            }
        }
    }
}
