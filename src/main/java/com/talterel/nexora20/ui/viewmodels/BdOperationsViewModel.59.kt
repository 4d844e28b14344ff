package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.DailyCallArchiveDayData
import com.talterel.nexora20.data.model.DailyCallArchiveTree
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel constructor(
    internal val deps: NexoraViewModelDeps
) {
    private val _isCallListLoading = MutableStateFlow(false)

    private val _isCallListSaving = MutableStateFlow(false)

    private val _callListError = MutableStateFlow<String?>(null)

    private val _dailyCallArchive = MutableStateFlow<DailyCallArchiveTree?>(null)

    private val _dailyCallArchiveDay = MutableStateFlow<DailyCallArchiveDayData?>(null)

    fun deleteDailyCallQuestion(questionId: Long, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            _isCallListSaving.value = true
            // An earlier error is cleared so a stale message is not shown for this attempt.
            _callListError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _callListError.value = "Not logged in"
                    onDone?.invoke(false)
                    return@launch
                }
                val resp = deps.repository.deleteDailyCallQuestion(token, questionId)
                val body = resp.body()
                // A 2xx response with no body also counts as success; a body with success false
                // falls through to the error branch.
                if (resp.isSuccessful && (body?.success == true || body == null)) {
                    // The queue is reloaded so it no longer shows the deleted question, and this
                    // happens before the caller hears success.
                    fetchDailyRetailerQueue()
                    onDone?.invoke(true)
                } else {
                    _callListError.value = body?.error?.message ?: plainHttpError("Could not delete question", resp)
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                // The exception message can be null, which leaves no error text for the UI.
                _callListError.value = e.message
                onDone?.invoke(false)
            } finally {
                // This also runs on the early return for a missing token, so the saving flag never
                // stays set.
                _isCallListSaving.value = false
            }
        }
    }

    fun fetchDailyCallArchive() {
        deps.scope.launch {
            try {
                // Without a token this returns silently and leaves the error unset, unlike the
                // other loaders.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.repository.getDailyCallArchive(token)
                val body = resp.body()
                if (resp.isSuccessful && (body?.success == true || body == null)) {
                    // A successful response with no body sets the archive to null, dropping any
                    // earlier tree.
                    _dailyCallArchive.value = body?.data
                }
            } catch (e: Exception) {
                // Failures are only logged, so the previous archive value stays as it was.
                Log.e("BdOps", "fetchDailyCallArchive", e)
            }
        }
    }

    /** Loads the archived daily call data for the given [date]. */
    fun fetchDailyCallArchiveDay(date: String) {
        deps.scope.launch {
            _isCallListLoading.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _callListError.value = "Not logged in"
                    return@launch
                }
                val resp = deps.repository.getDailyCallArchiveDay(token, date)
                val body = resp.body()
                if (resp.isSuccessful && (body?.success == true || body == null)) {
                    _dailyCallArchiveDay.value = body?.data
                } else {
                    _callListError.value = body?.error?.message ?: plainHttpError("Archive load failed", resp)
                }
            } catch (e: Exception) {
                _callListError.value = e.message
            } finally {
                _isCallListLoading.value = false
            }
        }
    }

    fun clearDailyCallArchiveDay() {
        _dailyCallArchiveDay.value = null
    }

}
