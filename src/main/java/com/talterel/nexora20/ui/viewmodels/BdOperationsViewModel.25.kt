package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.PersonalTodoSnoozeRequest
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// This file shows one part of the BdOperationsViewModel class: the actions that hold, reopen,
// snooze and delete a personal todo. The other parts of the class are not shown.
// Members used here but declared elsewhere:
//   fun fetchPersonalTodoSummary()
//   fun fetchPersonalTodos(search: String? = null, status: String? = null, outlet: String? = null)
//   fun fetchPjpWeek(weekOffset: Int = _pjpWeekOffset.value)
class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {

    /**
     * This is the default week for fetchPjpWeek; 0 is the starting week.
     */
    private val _pjpWeekOffset = MutableStateFlow(0)

    fun markPersonalTodoHold(id: Long) {
        deps.scope.launch {
            try {
                // With no access token, the action quietly does nothing.
                val token = deps.tokenManager.getAccessToken().first() ?: return@launch
                val resp = deps.apiWithWakeRetry { deps.api.holdPersonalTodo(authorization = "Bearer $token", id = id) }
                // Success needs both an HTTP 2xx status and a body whose success is true; a 2xx
                // reply with no body counts as a failure and shows the snackbar.
                if (resp.isSuccessful && resp.body()?.success == true) {
                    // Refreshing the list and the summary together keeps the counts in step with
                    // the list. The list is fetched with no search, status or outlet filter.
                    fetchPersonalTodos()
                    fetchPersonalTodoSummary()
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to hold")
                }
            } catch (e: Exception) {
                // The fallback text is used only when the exception has no message.
                deps.showSnackbar(e.message ?: "Unable to hold")
            }
        }
    }

    fun reopenPersonalTodo(id: Long) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.getAccessToken().first() ?: return@launch
                val resp = deps.apiWithWakeRetry { deps.api.reopenPersonalTodo(authorization = "Bearer $token", id = id) }
                if (resp.isSuccessful && resp.body()?.success == true) {
                    fetchPersonalTodos()
                    fetchPersonalTodoSummary()
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to reopen")
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Unable to reopen")
            }
        }
    }

    fun snoozePersonalTodo(
        id: Long,
        preset: String? = null,
        minutes: Int? = null,
        reminderDatetime: String? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            try {
                // With no access token, onDone still gets false so the caller is not left waiting,
                // but no snackbar is shown.
                val token = deps.tokenManager.getAccessToken().first() ?: run {
                    onDone?.invoke(false)
                    return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    deps.api.snoozePersonalTodo(
                        authorization = "Bearer $token",
                        id = id,
                        request = PersonalTodoSnoozeRequest(
                            preset = preset,
                            minutesFromNow = minutes,
                            reminderDatetime = reminderDatetime,
                        ),
                    )
                }
                val ok = resp.isSuccessful && resp.body()?.success == true
                if (ok) {
                    fetchPersonalTodos()
                    fetchPersonalTodoSummary()
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to snooze")
                }
                // onDone runs exactly once on every path: with the success flag here, and with
                // false on a missing token or an exception.
                onDone?.invoke(ok)
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Unable to snooze")
                onDone?.invoke(false)
            }
        }
    }

    fun deletePersonalTodo(id: Long) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.getAccessToken().first() ?: return@launch
                val resp = deps.apiWithWakeRetry { deps.api.deletePersonalTodo(authorization = "Bearer $token", id = id) }
                // A successful response without a body also counts as deleted.
                if (resp.isSuccessful && resp.body()?.success != false) {
                    fetchPersonalTodos()
                    fetchPersonalTodoSummary()
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to delete")
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Unable to delete")
            }
        }
    }
}
