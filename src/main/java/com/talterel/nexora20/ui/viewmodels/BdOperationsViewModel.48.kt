package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.CreateDistributorRequest
import com.talterel.nexora20.data.model.CreateRetailerRequest
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps,
) {

    /**
     * Shared by create and update, so either operation in flight shows as busy.
     */
    private val _isCreatingParty = MutableStateFlow(false)
    private val _createPartyError = MutableStateFlow<String?>(null)

    /** Creates a retailer on the server, then upserts the saved party into the local list. */
    fun createRetailer(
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
        onSuccess: () -> Unit,
    ) {
        deps.scope.launch {
            _isCreatingParty.value = true
            _createPartyError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                // The login check comes before name validation, so a logged-out user sees only
                // "Not logged in".
                if (token == null) {
                    _createPartyError.value = "Not logged in"
                    return@launch
                }
                val trimmedName = name.trim()
                if (trimmedName.isBlank()) {
                    _createPartyError.value = "Retailer name is required"
                    return@launch
                }
                val body = CreateRetailerRequest(
                    name = trimmedName,
                    distributorId = distributorId,
                    contactPerson = contactPerson?.trim()?.takeIf { it.isNotBlank() },
                    phone = phone?.trim()?.takeIf { it.isNotBlank() },
                    phone2 = phone2?.trim()?.takeIf { it.isNotBlank() },
                    email = email?.trim()?.takeIf { it.isNotBlank() },
                    address = address?.trim()?.takeIf { it.isNotBlank() },
                    location = location?.trim()?.takeIf { it.isNotBlank() },
                    state = state?.trim()?.takeIf { it.isNotBlank() },
                    pincode = pincode?.trim()?.takeIf { it.isNotBlank() },
                    gst = gst?.trim()?.takeIf { it.isNotBlank() },
                    category = category?.trim()?.takeIf { it.isNotBlank() },
                )
                val resp = deps.repository.createMasterRetailer(token, body)
                val respBody = resp.body()
                // Success needs all three: an HTTP 2xx, the body's own success flag, and a
                // non-null data payload. Anything else falls through to the body's error message,
                // or to the HTTP code when the body has none.
                if (resp.isSuccessful && respBody?.success == true && respBody.data != null) {
                    upsertRetailerLocal(respBody.data!!)
                    deps.showSnackbar("Retailer saved — list updated")
                    onSuccess()
                } else {
                    _createPartyError.value = respBody?.error?.message
                        ?: "Server save failed: ${resp.code()}"
                }
            } catch (e: Exception) {
                _createPartyError.value = e.message
                Log.e("BdOps", "createRetailer", e)
            } finally {
                // Runs on every exit, including the early returns inside try, so the busy flag
                // never stays set after a validation failure.
                _isCreatingParty.value = false
            }
        }
    }

    /** Updates a distributor on the server, then updates the local list and clears the Party 360 data. */
    fun updateDistributor(
        id: Long,
        body: CreateDistributorRequest,
        onSuccess: () -> Unit = {},
    ) {
        deps.scope.launch {
            _isCreatingParty.value = true
            _createPartyError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _createPartyError.value = "Not logged in"
                    return@launch
                }
                // Trimming here is only for the check. The request body is sent unchanged,
                // untrimmed values included.
                val firm = body.firmName?.trim().orEmpty()
                val contact = body.name?.trim().orEmpty()
                // Either a firm name or a contact name is enough; only both blank is rejected.
                if (firm.isBlank() && contact.isBlank()) {
                    _createPartyError.value = "Firm name is required"
                    return@launch
                }
                val resp = deps.repository.updateMasterDistributor(token, id, body)
                val respBody = resp.body()
                if (resp.isSuccessful && respBody?.success == true && respBody.data != null) {
                    upsertDistributorLocal(respBody.data!!)
                    clearParty360()
                    deps.showSnackbar("Distributor updated — list updated")
                    onSuccess()
                } else {
                    _createPartyError.value = respBody?.error?.message
                        ?: "Update failed: ${resp.code()}"
                }
            } catch (e: Exception) {
                _createPartyError.value = e.message
                Log.e("BdOps", "updateDistributor", e)
            } finally {
                // Clears the busy flag on every path, early returns included.
                _isCreatingParty.value = false
            }
        }
    }

}
