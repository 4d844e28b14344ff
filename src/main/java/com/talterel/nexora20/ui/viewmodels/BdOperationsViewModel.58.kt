package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DailyRetailerAnswersRequest
import com.talterel.nexora20.data.model.DailyRetailerCallItem
import com.talterel.nexora20.data.model.DailyRetailerQa
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    /** Live daily retailer call list. */
    private val _dailyRetailerQueue = MutableStateFlow<List<DailyRetailerCallItem>>(emptyList())

    /** True while a call-list save or question add is running. */
    private val _isCallListSaving = MutableStateFlow(false)

    /** Error message for the daily call list; cleared when an action starts. */
    private val _callListError = MutableStateFlow<String?>(null)

    /**
     * Persists daily retailer suggestion answers. [queueId] is the id of the queue item
     * they belong to.
     * On success: merges updated [DailyRetailerCallItem] into [_dailyRetailerQueue] and calls [onDone]`(true)`.
     * On failure: sets [_callListError] and calls [onDone]`(false)`.
     */
    fun saveDailyRetailerAnswers(
        queueId: Long,
        qa: List<DailyRetailerQa>,
        onDone: ((Boolean) -> Unit)? = null
    ) {
        deps.scope.launch {
            _isCallListSaving.value = true
            _callListError.value = null
            try {
                // Reads the current token once. A null token means no request is made.
                val token = deps.tokenManager.accessToken.first()
                if (token != null) {
                    val res = deps.repository.saveDailyRetailerAnswers(
                        token, queueId, DailyRetailerAnswersRequest(qa)
                    )
                    val body = res.body()
                    val updated = body?.data
                    // A 2xx reply alone is not enough; the body must report success and carry the
                    // updated item, or it counts as a failure.
                    if (res.isSuccessful && body?.success == true && updated != null) {
                        _dailyRetailerQueue.value =
                            _dailyRetailerQueue.value.map { if (it.id == queueId) updated else it }
                        onDone?.invoke(true)
                    } else {
                        // The server's own error message is preferred over the generic HTTP text.
                        _callListError.value =
                            body?.error?.message ?: plainHttpError("Could not save answers", res)
                        onDone?.invoke(false)
                    }
                } else {
                    _callListError.value = "Not logged in"
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                _callListError.value = e.message
                onDone?.invoke(false)
            } finally {
                // Runs on every path, including exceptions, so the saving flag is always cleared.
                _isCallListSaving.value = false
            }
        }
    }

    /**
     * Adds a daily call question, then refreshes the queue and shows a snackbar.
     */
    fun addDailyCallQuestion(question: String, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            _isCallListSaving.value = true
            _callListError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token != null) {
                    // Only surrounding whitespace is removed, so a blank question is still sent.
                    val res = deps.repository.addDailyCallQuestion(token, question.trim())
                    val body = res.body()
                    // Unlike the answers save, an empty body on a 2xx reply counts as success
                    // here.
                    if (res.isSuccessful && (body == null || body.success)) {
                        fetchDailyRetailerQueue()
                        deps.showSnackbar("Question added to all suggestions")
                        onDone?.invoke(true)
                    } else {
                        _callListError.value =
                            body?.error?.message ?: plainHttpError("Could not add question", res)
                        onDone?.invoke(false)
                    }
                } else {
                    _callListError.value = "Not logged in"
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                _callListError.value = e.message
                onDone?.invoke(false)
            } finally {
                _isCallListSaving.value = false
            }
        }
    }

}
