package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.ApproachDistributor
import com.talterel.nexora20.data.model.ApproachDistributorRequest
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Holds the in-memory approach distributor list plus one saving flag and one error slot, which
 * both update and delete write to.
 */
class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    // ── Channel-partner Approach Distributors ─────────────────────────────────
    private val _approachDistributors = MutableStateFlow<List<ApproachDistributor>>(emptyList())
    private val _isApproachSaving = MutableStateFlow(false)
    private val _approachError = MutableStateFlow<String?>(null)

    /** Updates an approach distributor's fields. Only the firm name is
     *  required; blank optional fields and an empty category list are sent
     *  as null. On success the matching row in the in-memory list is
     *  replaced with the server's copy. */
    fun updateApproachDistributor(
        approachId: Long,
        firmName: String,
        ownerName: String?,
        contactNos: String?,
        cityArea: String?,
        location: String?,
        address: String?,
        monthlyHt: String?,
        mainCategories: List<String>,
        customerType: String?,
        onSuccess: () -> Unit
    ) {
        deps.scope.launch {
            _isApproachSaving.value = true
            _approachError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                // Returning from inside try still runs the finally block, so the saving flag is
                // reset on this early exit too.
                if (token == null) { _approachError.value = "Not logged in"; return@launch }
                val trimmedName = firmName.trim()
                // A whitespace-only name is rejected here, before any request is sent.
                if (trimmedName.isBlank()) {
                    _approachError.value = "Firm / Distributor name is required"
                    return@launch
                }
                // Each update always sends assignedTo "AWD" and status "New", whatever the row
                // held before.
                val body = ApproachDistributorRequest(
                    name = trimmedName,
                    owner = ownerName?.trim()?.takeIf { it.isNotBlank() },
                    contactNos = contactNos?.trim()?.takeIf { it.isNotBlank() },
                    cityArea = cityArea?.trim()?.takeIf { it.isNotBlank() },
                    location = location?.trim()?.takeIf { it.isNotBlank() },
                    address = address?.trim()?.takeIf { it.isNotBlank() },
                    monthlyHt = monthlyHt?.trim()?.takeIf { it.isNotBlank() },
                    mainCategory = mainCategories.ifEmpty { null },
                    assignedTo = "AWD",
                    status = "New",
                    customer = customerType?.trim()?.takeIf { it.isNotBlank() }
                )
                val resp = deps.repository.updateApproachDistributor(token, approachId, body)
                val data = resp.body()
                // Success needs all three: an HTTP success code, success == true and a non-null
                // data payload. Anything else goes to the error branch.
                if (resp.isSuccessful && data?.success == true && data.data != null) {
                    // Only rows whose id matches are replaced. If none match, the list stays
                    // unchanged and no row is added.
                    _approachDistributors.value = _approachDistributors.value.map {
                        if (it.id == approachId) data.data else it
                    }
                    deps.showSnackbar("Approach distributor updated")
                    onSuccess()
                } else {
                    // The server's own error message is preferred, otherwise the HTTP code is
                    // shown, e.g. "Server update failed: 500".
                    _approachError.value = data?.error?.message ?: "Server update failed: ${resp.code()}"
                }
            } catch (e: Exception) {
                _approachError.value = e.message
                Log.e("BdOps", "updateApproachDistributor", e)
            } finally { _isApproachSaving.value = false }
        }
    }

    /** Deletes an approach distributor and, on success, removes it from the
     *  in-memory list. */
    fun deleteApproachDistributor(approachId: Long, onSuccess: () -> Unit = {}) {
        deps.scope.launch {
            _isApproachSaving.value = true
            _approachError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) { _approachError.value = "Not logged in"; return@launch }
                val resp = deps.repository.deleteApproachDistributor(token, approachId)
                val data = resp.body()
                if (resp.isSuccessful && data?.success == true) {
                    // If no row has this id, the list stays unchanged.
                    _approachDistributors.value = _approachDistributors.value.filter { it.id != approachId }
                    deps.showSnackbar("Approach distributor deleted")
                    onSuccess()
                } else {
                    _approachError.value = data?.error?.message ?: "Server delete failed: ${resp.code()}"
                }
            } catch (e: Exception) {
                _approachError.value = e.message
                Log.e("BdOps", "deleteApproachDistributor", e)
            } finally { _isApproachSaving.value = false }
        }
    }
}
