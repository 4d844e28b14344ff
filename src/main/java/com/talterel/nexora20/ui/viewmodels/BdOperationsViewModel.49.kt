package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.CreateDistributorRequest
import com.talterel.nexora20.data.model.CreateRetailerRequest
import com.talterel.nexora20.data.model.Party360Data
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
    private val _party360: MutableStateFlow<Party360Data?>,
    private val _isCreatingParty: MutableStateFlow<Boolean>,
    private val _createPartyError: MutableStateFlow<String?>,
) {

    // PARTY LIFECYCLE — mark distributor inactive or active
    // ─────────────────────────────────────────────────────────

    fun setDistributorStatus(id: Long, status: String, onDone: ((Boolean) -> Unit)?) {
        // Any status other than "inactive" (trimmed, case-insensitive) becomes "active", e.g. "
        // Inactive " gives "inactive" and "paused" gives "active".
        val normalized = when (status.trim().lowercase()) {
            "inactive" -> "inactive"
            else -> "active"
        }
        deps.scope.launch {
            try {
                // Without a token this returns with no snackbar, and onDone is never called.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.updateMasterDistributor(
                    token, id,
                    CreateDistributorRequest(partyStatus = normalized)
                )
                val body = response.body()
                // Counts as success only when the HTTP call succeeded, the body reports success
                // and it carries data.
                if (response.isSuccessful && body?.success == true && body.data != null) {
                    upsertDistributorLocal(body.data)
                    val open = _party360.value
                    // A missing or non-numeric "id" in the party object yields null instead of
                    // throwing, so the lookup falls back to the outstanding party id.
                    val openId = runCatching { open?.party?.get("id")?.asLong }.getOrNull()
                        ?: open?.outstanding?.partyId
                    // Reload the open 360 view only when it shows this same distributor, so it
                    // reflects the new status.
                    if (open?.partyType.equals("distributor", true) && openId == id) {
                        openParty360("distributor", id)
                    }
                    deps.showSnackbar(if (normalized == "inactive") "Marked inactive" else "Marked active")
                    onDone?.invoke(true)
                } else {
                    deps.showSnackbar(body?.error?.message ?: "Unable to update status")
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "setDistributorStatus", e)
                deps.showSnackbar(e.message ?: "Unable to update status")
                onDone?.invoke(false)
            }
        }
    }

    fun updateRetailer(
        id: Long,
        name: String,
        distributorId: Long?,
        contactPerson: String?,
        phone: String?,
        phone2: String?,
        email: String?,
        address: String?,
        location: String?,
        state: String?,
        pincode: String?,
        gst: String?,
        category: String?,
        onSuccess: () -> Unit = {},
    ) {
        deps.scope.launch {
            _isCreatingParty.value = true
            _createPartyError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                    ?: run { _createPartyError.value = "Not logged in"; return@launch }
                val trimmed = name.trim()
                if (trimmed.isBlank()) {
                    _createPartyError.value = "Retailer name is required"
                    return@launch
                }
                // Trimmed value, or null when blank
                fun orNull(s: String?): String? = s?.trim()?.takeIf { it.isNotBlank() }
                val response = deps.repository.updateMasterRetailer(
                    token,
                    id,
                    CreateRetailerRequest(
                        retailerName = trimmed, distributorId = distributorId,
                        contactPerson = orNull(contactPerson), phone = orNull(phone), phone2 = orNull(phone2),
                        email = orNull(email), address = orNull(address),
                        location = orNull(location), state = orNull(state),
                        pincode = orNull(pincode), gstNumber = orNull(gst), category = orNull(category)
                    )
                )
                val body = response.body()
                if (response.isSuccessful && body?.success == true && body.data != null) {
                    upsertRetailerLocal(body.data)
                    // Unlike the distributor path, this closes the open 360 view rather than
                    // reloading it.
                    clearParty360()
                    deps.showSnackbar("Retailer updated — list updated")
                    onSuccess()
                } else {
                    _createPartyError.value =
                        body?.error?.message ?: "Update failed: ${response.code()}"
                }
            } catch (e: Exception) {
                // An exception without a message leaves the error as null.
                _createPartyError.value = e.message
                Log.e("BdOps", "updateRetailer", e)
            } finally {
                // Runs on every exit, including the early returns for a missing token or blank
                // name, so the busy flag is always cleared.
                _isCreatingParty.value = false
            }
        }
    }

    companion object

}
