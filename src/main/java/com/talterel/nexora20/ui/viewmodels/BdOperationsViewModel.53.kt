package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.CallListBatch
import com.talterel.nexora20.data.model.CallListRow
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds call-list state for the UI. Each network operation runs in deps.scope.
 */
class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    private val _callListBatches = MutableStateFlow<List<CallListBatch>>(emptyList())
    private val _callListActive = MutableStateFlow<CallListBatch?>(null)
    private val _callListRows = MutableStateFlow<List<CallListRow>>(emptyList())
    private val _callListTotal = MutableStateFlow(0)
    private val _isCallListLoading = MutableStateFlow(false)
    private val _isCallListSaving = MutableStateFlow(false)
    private val _callListError = MutableStateFlow<String?>(null)

    // Active filter state, set via [setCallListFilters].
    private var callListFilterState: String? = null
    private var callListFilterCity: String? = null
    private var callListFilterDistrict: String? = null
    private var callListFilterStatus: String? = null
    private var callListFilterQ: String? = null

    /**
     * Multipart upload of a workbook as a new call list. A blank file name is sent as
     * "call_list.xlsx". On success the created list is put first and opened.
     */
    fun uploadCallList(bytes: ByteArray, filename: String, title: String?) {
        deps.scope.launch {
            _isCallListSaving.value = true
            _callListError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                // Without a token no request is sent, and the error is set instead.
                if (token != null) {
                    val mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".toMediaTypeOrNull()
                    val body = bytes.toRequestBody(mime)
                    val part = MultipartBody.Part.createFormData("file", filename.ifBlank { "call_list.xlsx" }, body)
                    val resp = deps.repository.uploadCallList(token, part, title)
                    val envelope = resp.body()
                    if (resp.isSuccessful && envelope?.success == true && envelope.data != null) {
                        val created = envelope.data!!
                        // The created list goes to the front, and any entry with the same id is
                        // dropped so it never appears twice.
                        _callListBatches.value = listOf(created) + _callListBatches.value.filter { it.id != created.id }
                        // Open the newly uploaded list.
                        created.id?.let { openCallListBatch(it) }
                    } else {
                        // The server's own error message is preferred, and the HTTP fallback text
                        // is used only when the body carries none.
                        _callListError.value = envelope?.error?.message ?: plainHttpError("Upload failed", resp)
                    }
                } else {
                    _callListError.value = "Not logged in"
                }
            } catch (e: Exception) {
                _callListError.value = e.message
            } finally {
                // Runs on success, failure and exception alike, so the saving flag never stays
                // stuck on.
                _isCallListSaving.value = false
            }
        }
    }

    /**
     * Open a specific list (sets [_callListActive] and resets filters), then refreshes
     * its rows.
     */
    fun openCallListBatch(batchId: Long) {
        deps.scope.launch {
            _isCallListLoading.value = true
            _callListError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token != null) {
                    val resp = deps.repository.getCallListBatch(token, batchId)
                    val envelope = resp.body()
                    if (resp.isSuccessful && envelope?.success == true && envelope.data != null) {
                        _callListActive.value = envelope.data
                        // Filters are cleared before the refresh so rows of the newly opened list
                        // are never fetched with filters left over from a previous list.
                        callListFilterState = null; callListFilterCity = null
                        callListFilterDistrict = null; callListFilterStatus = null; callListFilterQ = null
                        refreshCallListRows(batchId)
                    } else {
                        _callListError.value = envelope?.error?.message ?: plainHttpError("List not found", resp)
                    }
                } else { _callListError.value = "Not logged in" }
            } catch (e: Exception) {
                _callListError.value = e.message
            } finally {
                // Clears the loading flag on every path, including "Not logged in" and exceptions.
                _isCallListLoading.value = false
            }
        }
    }

    /** Close the active list and clear its rows. */
    fun closeCallListBatch() {
        _callListActive.value = null
        _callListRows.value = emptyList()
        _callListTotal.value = 0
    }

    /**
     * Apply new row filters for the active list and refresh its rows. An omitted argument
     * keeps its current value; null or blank clears it.
     */
    fun setCallListFilters(
        state: String? = callListFilterState,
        city: String? = callListFilterCity,
        district: String? = callListFilterDistrict,
        status: String? = callListFilterStatus,
        q: String? = callListFilterQ,
    ) {
        // Trimming before ifEmpty turns a blank value into null, so "  " clears the filter the
        // same way null does.
        callListFilterState = state?.trim()?.ifEmpty { null }
        callListFilterCity = city?.trim()?.ifEmpty { null }
        callListFilterDistrict = district?.trim()?.ifEmpty { null }
        callListFilterStatus = status?.trim()?.ifEmpty { null }
        callListFilterQ = q?.trim()?.ifEmpty { null }
        // Rows are refreshed only while a list is open. Filters set with no active list are kept,
        // but the next open resets them.
        _callListActive.value?.id?.let { refreshCallListRows(it) }
    }

    companion object
}
