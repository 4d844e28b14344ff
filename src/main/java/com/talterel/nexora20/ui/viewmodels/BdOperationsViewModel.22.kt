package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.PersonalTodoSummary
import com.talterel.nexora20.ui.util.InrCrLakh
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps
) {

    private val _isTaSaving = MutableStateFlow(false)

    private val _personalTodoSummary = MutableStateFlow<PersonalTodoSummary?>(null)

    fun saveTaMonthlyEntry(
        yearMonth: String,
        distributorName: String,
        amountRupees: Double,
        nick: String?,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            _isTaSaving.value = true
            try {
                // Without a token the coroutine ends here. The finally block still clears the
                // saving flag, but onDone is never called.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry {
                    saveTaMonthlyCall(token, yearMonth, distributorName, amountRupees, nick)
                }
                // Counts as saved only when the HTTP call succeeds and the body's success flag is
                // true. A missing body or a null flag counts as failure.
                val ok = resp.isSuccessful && resp.body()?.success == true
                if (ok) {
                    loadTaMonthly(yearMonth, force = true)
                    val narr = resp.body()?.data?.amountNarration
                    deps.showSnackbar(
                        if (resp.body()?.data?.deleted == true) {
                            "Cleared · ${distributorName.trim()}"
                        } else {
                            "Saved · ${narr ?: InrCrLakh.narrate(amountRupees)}"
                        }
                    )
                    onDone?.invoke(true)
                } else {
                    deps.showSnackbar(resp.body()?.error?.message ?: "Unable to save monthly data")
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "saveTaMonthlyEntry", e)
                deps.showSnackbar(e.message ?: "Unable to save monthly data")
                onDone?.invoke(false)
            } finally {
                // This is in finally so the flag resets on success, failure, exception and early
                // return alike.
                _isTaSaving.value = false
            }
        }
    }

    /**
     * Personal todo summary: cached per user for instant paint, then refetched from the network.
     */
    fun fetchPersonalTodoSummary() {
        deps.scope.launch {
            try {
                val uid = deps.snapshotUserId()
                // The cache is read only while nothing is shown yet, so a later refetch never
                // replaces the in-memory summary with the stored copy.
                if (uid != null && _personalTodoSummary.value == null) {
                    val cached = withContext(Dispatchers.IO) {
                        fetchCachedPersonalTodoSummary(uid)
                    }
                    if (cached != null) {
                        _personalTodoSummary.value = cached
                    }
                }
                // When offline, whatever summary is held stays. The offline notice is raised only
                // if there is a summary to show.
                if (!deps.isOnline()) {
                    if (_personalTodoSummary.value != null) {
                        deps.refreshOfflineNotice(true)
                    }
                    return@launch
                }
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry { fetchPersonalTodoResp(token) }
                // This check is looser than the save check: a null success flag is accepted. A
                // successful response without data sets the summary to null.
                if (resp.isSuccessful && resp.body()?.success != false) {
                    val summary = resp.body()?.data
                    _personalTodoSummary.value = summary
                    if (uid != null && summary != null) {
                        withContext(Dispatchers.IO) {
                            cachePersonalTodoSummary(uid, summary)
                        }
                    }
                }
                // Runs after any online response, successful or not, and reuses the same token.
                refreshReminderScheduleSource(token)
            } catch (e: Exception) {
                Log.e("BdOps", "personal todo summary", e)
            }
        }
    }

    fun refreshReminderScheduleSource(providedToken: String? = null) {
        deps.scope.launch {
            try {
                // A passed token takes precedence, so the caller's token is not fetched again.
                val token = providedToken ?: deps.tokenManager.accessToken.first() ?: return@launch
                val cId = deps.resolveCompanyId()
                val uId = deps.repositorySnapshot().userId
                if (cId == null || uId == null) return@launch

                val remindersResp = deps.apiWithWakeRetry {
                    fetchReminderSchedulePayloadCall(token, cId, uId)
                }

                if (remindersResp.isSuccessful && remindersResp.body()?.success != false) {
                    val data = remindersResp.body()?.data
                    _reminderSchedulePayload.postValue(data)
                }
            } catch (e: Exception) {
                Log.e("Reminders", "reminder schedule", e)
            }
        }
    }

}
