package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.PersonalTodo
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    private val logTag = "BdOps"

    private val _isPersonalTodosLoading = MutableStateFlow(false)
    private val _personalTodos = MutableStateFlow<List<PersonalTodo>>(emptyList())
    private val _personalTodosError = MutableStateFlow<String?>(null)
    private var personalTodoBucket: String = "active"
    private var personalTodoCategory: String? = null
    private var personalTodoQuery: String? = null

    private fun personalTodoOfflineCacheKey(userId: Long): String = "personal_todos_cache_$userId"

    /**
     * Unparseable cached JSON yields null instead of throwing, so it is treated like no cache.
     */
    private suspend fun cachedPersonalTodos(userId: Long): List<PersonalTodo>? =
        deps.dataStoreManager.getPref<String>(personalTodoOfflineCacheKey(userId))?.let { json ->
            runCatching { GsonProvider.gson.fromJson(json, Array<PersonalTodo>::class.java).toList() }.getOrNull()
        }

    private suspend fun saveCachedPersonalTodos(userId: Long, todos: List<PersonalTodo>) {
        deps.dataStoreManager.savePref(
            personalTodoOfflineCacheKey(userId),
            GsonProvider.gson.toJson(todos),
        )
    }

    fun fetchPersonalTodos(
        bucket: String,
        category: String? = null,
        q: String = "",
    ) {
        // Filters are stored before the coroutine starts, so they always hold the latest call's
        // values.
        personalTodoBucket = bucket
        personalTodoCategory = category
        personalTodoQuery = q
        deps.scope.launch {
            _isPersonalTodosLoading.value = true
            _personalTodosError.value = null
            try {
                val uid = deps.snapshotUserId()
                // Show the offline copy first when nothing is loaded yet and no search is active
                if (uid != null && _personalTodos.value.isEmpty() && q.isBlank()) {
                    val cached = withContext(Dispatchers.IO) { cachedPersonalTodos(uid) }
                    if (!cached.isNullOrEmpty()) {
                        _personalTodos.value = cached
                        if (!deps.isOnline()) {
                            deps.refreshOfflineNotice(true)
                        }
                    }
                }
                if (!deps.isOnline()) {
                    if (_personalTodos.value.isEmpty()) {
                        _personalTodosError.value = "No network — open To-Do once on Wi‑Fi to save a copy."
                    }
                    return@launch
                }
                // A missing token ends quietly with no error message; the finally block still
                // clears loading.
                val token = deps.tokenManager.getAccessToken().first() ?: return@launch
                // The API names the completed bucket "done"; buckets other than "completed" and
                // "hold" send no status filter.
                val status =
                    when (bucket) {
                        "completed" -> "done"
                        "hold" -> "hold"
                        else -> null
                    }
                // "all" sends no bucket, so the server applies no bucket filter.
                val bucketApi =
                    when (bucket) {
                        "all" -> null
                        else -> bucket
                    }
                val resp =
                    deps.apiWithWakeRetry {
                        fetchPersonalTodosRequest(
                            token = token,
                            bucket = bucketApi,
                            status = status,
                            category = category,
                            q = q,
                        )
                    }
                val body = resp.body()
                // A successful response with no body counts as success and clears the list to
                // empty, since it falls through to an empty list below.
                if (resp.isSuccessful && (body == null || body.success)) {
                    val todos = body?.data?.todos ?: emptyList()
                    _personalTodos.value = todos
                    // Search results are never cached, so a filtered list cannot replace the full
                    // offline copy.
                    if (uid != null && q.isBlank()) {
                        withContext(Dispatchers.IO) {
                            saveCachedPersonalTodos(uid, todos)
                        }
                    }
                    deps.clearOfflineNoticeIfOnline()
                } else {
                    // A failure only surfaces as an error when nothing is shown; an existing list
                    // stays visible.
                    if (_personalTodos.value.isEmpty()) {
                        _personalTodosError.value =
                            body?.error?.message ?: plainHttpError("Unable to load To-Dos", resp)
                    }
                }
            } catch (e: Exception) {
                // With a list already on screen, a thrown error shows the offline notice instead
                // of replacing the list.
                if (_personalTodos.value.isEmpty()) {
                    _personalTodosError.value = e.message
                } else {
                    deps.refreshOfflineNotice(true)
                }
                Log.e(logTag, "personal todos", e)
            } finally {
                _isPersonalTodosLoading.value = false
            }
        }
    }

}
