package com.talterel.nexora20.ui.viewmodels

import android.content.Context
import com.talterel.nexora20.data.model.CallListBatch
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import com.talterel.nexora20.util.DownloadNotifier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
    private val _callListBatches: MutableStateFlow<List<CallListBatch>>,
    private val _callListActive: MutableStateFlow<CallListBatch?>,
    private val _isCallListSaving: MutableStateFlow<Boolean>,
    private val _callListError: MutableStateFlow<String?>
) {
    fun deleteCallListBatch(batchId: Long, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            _isCallListSaving.value = true
            _callListError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _callListError.value = "Not logged in"
                    onDone?.invoke(false)
                    return@launch
                }
                val response = deps.repository.deleteCallListBatch(token, batchId)
                if (response.isSuccessful) {
                    // The local list changes only after the server confirms the delete.
                    _callListBatches.value =
                        _callListBatches.value.filter { it.id != batchId }
                    // The deleted batch may be the open one, so it is closed to keep the active
                    // batch in step with the list.
                    if (_callListActive.value?.id == batchId) {
                        closeCallListBatch()
                    }
                    onDone?.invoke(true)
                } else {
                    _callListError.value = plainHttpError("Delete failed", response)
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                _callListError.value = e.message
                onDone?.invoke(false)
            } finally {
                // Runs on every path, including the early returns, so the saving flag never stays
                // set after a failed or skipped delete.
                _isCallListSaving.value = false
            }
        }
    }

    fun exportCallList(context: Context) {
        // Export needs an active batch that has a server id. Without one it returns before the
        // saving flag is touched.
        val batch = _callListActive.value ?: return
        val id = batch.id ?: return
        val base = _callListActive.value?.title ?: "call_list"
        deps.scope.launch {
            _isCallListSaving.value = true
            _callListError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _callListError.value = "Not logged in"
                    return@launch
                }
                val response = deps.repository.exportCallList(token, id)
                if (!response.isSuccessful) {
                    _callListError.value = plainHttpError("Export failed", response)
                    return@launch
                }
                val bytes = response.body()?.bytes()
                if (bytes == null || bytes.isEmpty()) {
                    _callListError.value = "Empty export"
                    return@launch
                }
                // Keep only filename-safe characters, at most 48 of them
                val safe = base.replace(Regex("[^A-Za-z0-9_\\- ]"), "_").take(48)
                // For example, the title "Q3 leads/North" gives "Q3 leads_North_feedback.xlsx".
                val fileName = "${safe}_feedback.xlsx"
                DownloadNotifier.saveToDownloads(
                    context,
                    fileName,
                    bytes,
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                )
            } catch (e: Exception) {
                _callListError.value = e.message
            } finally {
                // Also runs after the early returns, so a missing token, HTTP error or empty body
                // still clears the saving flag.
                _isCallListSaving.value = false
            }
        }
    }
}
