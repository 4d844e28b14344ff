package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.google.gson.Gson
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.HopPartyDupConfirmBody
import com.talterel.nexora20.data.model.HopPartySaveRequest
import com.talterel.nexora20.data.model.HopPartySaveResult
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HopViewModel(
    internal val deps: NexoraViewModelDeps,
    private val _selectedCustomer: kotlinx.coroutines.flow.MutableStateFlow<Customer?>
)  {
    /**
     * Creates or updates a vendor or HOP customer.
     * A 409 response asking for confirmation is reported as [HopPartySaveResult.NeedsConfirmation].
     */


    fun saveHopParty(
        kind: String,
        partyId: Long?,
        body: HopPartySaveRequest,
        forceSave: Boolean,
        onResult: (HopPartySaveResult) -> Unit
    ) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    onResult(HopPartySaveResult.Error("Not logged in"))
                    return@launch
                }
                // A forced save sends requiresConfirmation = true. Otherwise the flag is cleared
                // to null, so a value carried over in body can never skip the duplicate prompt.
                val payload = if (forceSave) body.copy(requiresConfirmation = true) else body.copy(requiresConfirmation = null)
                val isVendor = kind.equals("vendor", ignoreCase = true)
                // A partyId of zero or below counts as a new party and goes to the create
                // endpoint.
                val isEdit = partyId != null && partyId.toLong() > 0L
                val resp = when {
                    isVendor && isEdit -> deps.repository.updateHopVendor(token, partyId!!, payload)
                    isVendor -> deps.repository.createHopVendor(token, payload)
                    isEdit -> deps.repository.updateHopCustomer(token, partyId!!, payload)
                    else -> deps.repository.createHopCustomer(token, payload)
                }
                // Only a 409 whose body marks a duplicate prompt becomes NeedsConfirmation. Any
                // other 409 falls through to the error handling below.
                if (resp.code() == 409) {
                    // Fall back to the success body when the error body is empty
                    val raw = resp.errorBody()?.string().orEmpty()
                        .ifBlank { resp.body()?.let { Gson().toJson(it) }.orEmpty() }
                    // An empty or malformed body yields null here, which is then not treated as a
                    // duplicate prompt.
                    val parsed = runCatching {
                        Gson().fromJson(raw, HopPartyDupConfirmBody::class.java)
                    }.getOrNull()
                    val isDupPrompt = parsed?.requiresConfirmation == true ||
                        parsed?.error?.code.equals("DUPLICATE_CONFIRM", ignoreCase = true)
                    if (isDupPrompt) {
                        onResult(
                            HopPartySaveResult.NeedsConfirmation(
                                message = parsed?.message
                                    ?: "A party with a similar name is already saved. Save as a new party?",
                                matches = parsed?.data?.matches.orEmpty()
                            )
                        )
                        return@launch
                    }
                }
                if (resp.isSuccessful) {
                    val apiBody = resp.body()
                    // A successful response with no body still counts as saved, with a null party
                    // passed to Success.
                    if (apiBody == null || apiBody.success) {
                        deps.showSnackbar(if (isEdit) "Party updated." else "Party saved.")
                        fetchCustomers(false)
                        val saved = apiBody?.data
                        if (saved != null) {
                            // On create, the selection is replaced only if it already holds the
                            // same id. On edit, the saved party always becomes the selection.
                            if (!isEdit) {
                                if (_selectedCustomer.value?.id == saved.id) {
                                    _selectedCustomer.value = saved
                                }
                            } else {
                                _selectedCustomer.value = saved
                            }
                        }
                        onResult(HopPartySaveResult.Success(saved))
                    } else {
                        val msg = apiBody.error?.message ?: apiBody.message ?: "Save failed"
                        onResult(HopPartySaveResult.Error(msg))
                    }
                } else {
                    val errRaw = resp.errorBody()?.string().orEmpty()
                    val msg = errRaw.ifBlank { plainHttpError("Save failed", resp) }
                    onResult(HopPartySaveResult.Error(msg))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("Hop", "saveHopParty failed", e)
                onResult(HopPartySaveResult.Error(e.message ?: "Network error"))
            }
        }
    }
}
