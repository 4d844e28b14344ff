package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.CallListBatch
import com.talterel.nexora20.data.model.CallListRow
import com.talterel.nexora20.data.model.CallListRowUpdateRequest
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    private var callListFilterState: String? = null
    private var callListFilterCity: String? = null
    private var callListFilterDistrict: String? = null
    private var callListFilterStatus: String? = null
    private var callListFilterQ: String? = null

    private val _callListActive = MutableStateFlow<CallListBatch?>(null)
    private val _callListRows = MutableStateFlow<List<CallListRow>>(emptyList())
    private val _callListTotal = MutableStateFlow(0)
    private val _isCallListLoading = MutableStateFlow(false)
    private val _isCallListSaving = MutableStateFlow(false)
    private val _callListError = MutableStateFlow<String?>(null)

    fun refreshCallListRows(batchId: Long) {
        deps.scope.launch {
            _isCallListLoading.value = true
            _callListError.value = null
            try {
                // The early return still runs finally, so the loading flag is reset.
                val token = deps.tokenManager.getAccessToken().first() ?: run {
                    _callListError.value = "Not logged in"
                    return@launch
                }
                // Only the first 200 rows are fetched, so total can exceed the number of rows
                // held.
                val res = deps.repository.listCallListRows(
                    token = token,
                    batchId = batchId,
                    state = callListFilterState,
                    city = callListFilterCity,
                    district = callListFilterDistrict,
                    callStatus = callListFilterStatus,
                    q = callListFilterQ,
                    limit = 200,
                    offset = 0,
                )
                val body = res.body()
                // A successful response without a body still counts as success.
                if (res.isSuccessful && body?.success != false) {
                    _callListRows.value = body?.data?.rows ?: emptyList()
                    // If the server omits total, the count of loaded rows is used, e.g. 37 rows
                    // with no total gives 37.
                    _callListTotal.value = body?.data?.total ?: _callListRows.value.size
                    // A failed or empty batch fetch keeps the previous batch, but an exception
                    // here still sets the error after the rows above were already replaced.
                    deps.repository.getCallListBatch(token, batchId).body()?.data
                        ?.let { batch -> _callListActive.value = batch }
                } else {
                    _callListError.value = body?.error?.message ?: plainHttpError("Failed to load rows", res)
                }
            } catch (e: Exception) {
                // An exception without a message leaves the error null.
                _callListError.value = e.message
            } finally {
                _isCallListLoading.value = false
            }
        }
    }

    fun updateCallListRow(
        rowId: Long,
        callStatus: String? = null,
        callStatuses: List<String>? = null,
        profileNotes: String? = null,
        brandsCarried: String? = null,
        dealsIn: String? = null,
        feedbackNote: String? = null,
        onDone: ((Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            _isCallListSaving.value = true
            _callListError.value = null
            try {
                val token = deps.tokenManager.getAccessToken().first() ?: run {
                    _callListError.value = "Not logged in"
                    // Every exit path reports to onDone, with true only after the local list is
                    // updated.
                    onDone?.invoke(false)
                    return@launch
                }
                val res = deps.repository.updateCallListRow(
                    token,
                    rowId,
                    CallListRowUpdateRequest(
                        callStatus = callStatus,
                        callStatuses = callStatuses,
                        profileNotes = profileNotes,
                        brandsCarried = brandsCarried,
                        dealsIn = dealsIn,
                        feedbackNote = feedbackNote,
                    ),
                )
                val body = res.body()
                // Saving is stricter than loading: it needs success to be true and updated row
                // data present.
                if (res.isSuccessful && body?.success == true && body.data != null) {
                    val updated = body.data!!
                    // Only a row already in the loaded list is replaced, and in place; if the
                    // filters exclude it, the list stays unchanged and onDone still gets true.
                    _callListRows.value = _callListRows.value.map { if (it.id == rowId) updated else it }
                    onDone?.invoke(true)
                } else {
                    _callListError.value = body?.error?.message ?: plainHttpError("Save failed", res)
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
