package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {
    private val _dsrMainCategories = MutableStateFlow<List<String>>(emptyList())

    /**
     * Load cached categories first (instant), then sync from server in the background.
     */
    fun fetchDsrMainCategories() {
        deps.scope.launch {
            try {
                val uid = deps.snapshotUserId()
                // The cache is read only while the in-memory list is empty, so a repeat call never
                // replaces newer server data with cached data.
                if (uid != null && _dsrMainCategories.value.isEmpty()) {
                    val cached = withContext(Dispatchers.IO) { deps.dsrMainCategoryStore.load(uid) }
                    if (!cached.isNullOrEmpty()) {
                        _dsrMainCategories.value = cached
                    }
                }
                // When offline or without a token, the cached list stays shown and nothing is
                // reported.
                if (!deps.isOnline()) return@launch
                val token =
                    deps
                        .tokenManager
                        .accessToken
                        .first() ?: return@launch
                val res = deps.repository.listDsrMainCategories(token)
                if (res.isSuccessful) {
                    val body = res.body()
                    // Server data wins; an empty or missing list falls back to defaults, and if
                    // both are empty the current list and cache stay as they are.
                    val cats = body?.data?.takeIf { it.isNotEmpty() } ?: body?.defaults ?: emptyList()
                    if (cats.isNotEmpty()) {
                        _dsrMainCategories.value = cats
                        uid?.let { u ->
                            withContext(Dispatchers.IO) {
                                deps.dsrMainCategoryStore.save(u, cats)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("BdOps", "fetchDsrMainCategories", e)
            }
        }
    }

    /**
     * Persists a new category on the server; refreshes list only after success.
     */
    fun addDsrMainCategory(name: String, onDone: (Boolean) -> Unit = {}) {
        deps.scope.launch {
            try {
                val token =
                    deps.tokenManager.accessToken.first() ?: run {
                        deps.showSnackbar("Not logged in")
                        onDone(false)
                        return@launch
                    }
                val res =
                    deps.apiWithWakeRetry {
                        deps.repository.addDsrMainCategoryResponse(token, name)
                    }
                val body = res.body()
                // A missing success flag counts as success, but the reply must carry a non-empty
                // list; body is non-null past this check because data was required.
                if (res.isSuccessful && body?.success != false && body?.data?.isNotEmpty() == true) {
                    _dsrMainCategories.value = body!!.data ?: emptyList()
                    deps.showSnackbar("Category saved on server")
                    onDone(true)
                } else {
                    deps.showSnackbar(body?.error?.message ?: "Could not add category on server")
                    onDone(false)
                }
            } catch (e: Exception) {
                // Every path calls onDone exactly once, including on exceptions.
                deps.showSnackbar(e.message ?: "Could not add category on server")
                Log.e("BdOps", "addDsrMainCategory", e)
                onDone(false)
            }
        }
    }
}
