package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.PersonalTodoRequest
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps
) {
    private var personalTodoUndoJob: Job? = null
    private val _personalTodoUndoId = MutableStateFlow<Long?>(null)
    // ── Personal To-Do ────────────────────────────────────────────────────────────

    fun quickAddPersonalTodo(title: String, onDone: ((Boolean) -> Unit)? = null) {
        // Whitespace-only titles are rejected before any network call, and onDone still gets false
        // so callers are not left waiting.
        val clean = title.trim()
        if (clean.isEmpty()) {
            onDone?.invoke(false)
            return
        }
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first()
                // Without a token the request is skipped and reported as a failure, with no
                // snackbar.
                if (token == null) {
                    onDone?.invoke(false)
                    return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    bdOpsService.saveTodo(
                        authHeader = token,
                        id = null,
                        body = mapOf(
                            "title" to clean,
                            "priority" to "MEDIUM",
                            "task_type" to "TASK",
                            "category" to "TASK",
                            "notify_on_due" to true,
                            "mark_saleable_ledger" to false
                        )
                    )
                }
                // A successful HTTP status is not enough; the body must also report success,
                // otherwise its error message or the fallback is shown.
                val ok = resp.isSuccessful && resp.body()?.success == true
                if (ok) {
                    fetchPersonalTodos()
                    fetchPersonalTodoSummary()
                    refreshReminderScheduleSource()
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to add To-Do")
                }
                onDone?.invoke(ok)
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Unable to add To-Do")
                onDone?.invoke(false)
            }
        }
    }

    fun savePersonalTodo(id: Long?, request: PersonalTodoRequest, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    onDone?.invoke(false)
                    return@launch
                }
                // A null id creates a new item; any other id updates that item.
                val resp = if (id == null) {
                    deps.apiWithWakeRetry { bdOpsService.saveTodo(authHeader = token, id = null, body = request) }
                } else {
                    deps.apiWithWakeRetry { bdOpsService.saveTodo(authHeader = token, id = id, body = request) }
                }
                val ok = resp.isSuccessful && resp.body()?.success == true
                if (ok) {
                    fetchPersonalTodos()
                    fetchPersonalTodoSummary()
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to save To-Do")
                }
                onDone?.invoke(ok)
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Unable to save To-Do")
                onDone?.invoke(false)
            }
        }
    }

    fun markPersonalTodoDone(id: Long) {
        deps.scope.launch {
            try {
                // Unlike the save paths, a missing token ends quietly, with no message.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry { bdOpsService.markTodoDone(token, id) }
                if (resp.isSuccessful && resp.body()?.success == true) {
                    _personalTodoUndoId.value = id
                    // Only one undo offer exists at a time. Marking A done and then B three
                    // seconds later cancels A's timer, so B stays offered for a full 7 seconds.
                    personalTodoUndoJob?.cancel()
                    // Clears the undo offer for this item after a short while
                    personalTodoUndoJob = deps.scope.launch {
                        delay(7_000)
                        // A newer done item may have taken the undo slot since this timer started;
                        // only the offer this timer belongs to is cleared.
                        if (_personalTodoUndoId.value == id) {
                            _personalTodoUndoId.value = null
                        }
                    }
                    fetchPersonalTodos()
                    fetchPersonalTodoSummary()
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to mark done")
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Unable to mark done")
            }
        }
    }

    fun undoPersonalTodoDone(id: Long) {
        reopenPersonalTodo(id)
        // Cleared at once so the offer disappears as soon as it is used, and the timer is
        // cancelled so it cannot act later.
        _personalTodoUndoId.value = null
        personalTodoUndoJob?.cancel()
    }

}
