package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DailyCallQuestion
import com.talterel.nexora20.data.model.DailyRetailerCallItem
import com.talterel.nexora20.data.model.DailyRetailerQa
import com.talterel.nexora20.data.model.DailyRetailerStatusRequest
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Loading and saving have separate flags, so a status update never marks the list as loading.
 */
class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    private val _isCallListLoading = MutableStateFlow(false)
    private val _isCallListSaving = MutableStateFlow(false)
    private val _callListError = MutableStateFlow<String?>(null)
    private val _dailyRetailerQueue = MutableStateFlow<List<DailyRetailerCallItem>>(emptyList())
    private val _dailyCallQuestions = MutableStateFlow<List<DailyCallQuestion>>(emptyList())
    private val _dailyQuestionRefs = MutableStateFlow<List<String>>(emptyList())

    fun fetchDailyRetailerQueue() {
        deps.scope.launch {
            _isCallListLoading.value = true
            _callListError.value = null
            try {
                val token =
                    deps.tokenManager.accessToken.first() ?: run {
                        _callListError.value = "Not logged in"
                        // Returning from inside try still runs finally, so the loading flag is
                        // reset even when no token exists.
                        return@launch
                    }
                val response = deps.repository.getDailyRetailerQueue(token)
                val body = response.body()
                if (response.isSuccessful && body?.success == true && body.data != null) {
                    val d = body.data!!
                    _dailyRetailerQueue.value = d.queue ?: emptyList()
                    _dailyCallQuestions.value = d.questions ?: emptyList()
                    _dailyQuestionRefs.value = d.questionRefs ?: emptyList()
                } else {
                    // The server's own error message wins over the generic HTTP text.
                    _callListError.value =
                        body?.error?.message ?: plainHttpError("Failed to load daily retailers", response)
                }
            } catch (e: Exception) {
                _callListError.value = e.message
            } finally {
                _isCallListLoading.value = false
            }
        }
    }

    fun setDailyRetailerStatus(
        queueId: Long,
        status: String,
        qa: List<DailyRetailerQa>? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            _isCallListSaving.value = true
            _callListError.value = null
            try {
                val token =
                    deps.tokenManager.accessToken.first() ?: run {
                        _callListError.value = "Not logged in"
                        onDone?.invoke(false)
                        // The caller hears false before the coroutine exits, and finally still
                        // clears the saving flag.
                        return@launch
                    }
                val response = deps.repository.setDailyRetailerStatus(token, queueId, DailyRetailerStatusRequest(status, qa))
                val body = response.body()
                if (response.isSuccessful && body?.success == true && body.data != null) {
                    val d = body.data!!
                    // A null queue empties the list rather than keeping the old entries.
                    _dailyRetailerQueue.value = d.queue ?: emptyList()
                    // Refs and questions are replaced only when the response carries them, so a
                    // null keeps the current lists. The queue, by contrast, is always replaced.
                    d.questionRefs?.let { _dailyQuestionRefs.value = it }
                    d.questions?.let { _dailyCallQuestions.value = it }
                    deps.showSnackbar(
                        when (status) {
                            "call_done" -> "Call done — removed from today's list"
                            "not_connected" -> "Not connected — new retailer added"
                            "wrong_number" -> "Wrong number — new retailer added"
                            else -> "Updated"
                        },
                    )
                    // True is reported only here. Every other exit reports false.
                    onDone?.invoke(true)
                } else {
                    _callListError.value = body?.error?.message ?: plainHttpError("Status update failed", response)
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                // An exception without a message leaves the error null.
                _callListError.value = e.message
                onDone?.invoke(false)
            } finally {
                _isCallListSaving.value = false
            }
        }
    }

}
