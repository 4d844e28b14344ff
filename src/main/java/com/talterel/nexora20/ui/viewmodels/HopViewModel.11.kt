package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.HopGstinLookup
import com.talterel.nexora20.data.model.HopPartyDupCheckRequest
import com.talterel.nexora20.data.model.HopPartyDupMatch
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HopViewModel(
    internal val deps: NexoraViewModelDeps
) {

    fun deleteHopParty(kind: String, partyId: Long, onDone: (Boolean, String?) -> Unit) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    onDone(false, "Not logged in"); return@launch
                }
                // The match ignores case, and any kind other than "vendor" deletes a customer.
                val isVendor = kind.equals("vendor", true)
                val response = if (isVendor) deps.repository.deleteHopVendor(token, partyId, true)
                else deps.repository.deleteHopCustomer(token, partyId, true)
                // A 2xx reply counts as deleted unless the body explicitly says success is false,
                // so an empty body or a missing flag is still a success.
                if (response.isSuccessful && response.body()?.success != false) {
                    deps.showSnackbar("Party deleted.")
                    // The selection is cleared before the list is fetched again, so nothing still
                    // points at the deleted party.
                    clearSelectedCustomer()
                    fetchCustomers(showWakeUi = false)
                    onDone(true, null)
                } else {
                    onDone(false, response.body()?.error?.message ?: plainHttpError("Delete failed", response))
                }
            } catch (e: Exception) {
                Log.e("Hop", "deleteHopParty failed", e)
                // e.message can be null, so a failure may reach onDone with no text.
                onDone(false, e.message)
            }
        }
    }

    /** Looks up a GSTIN (trimmed, upper-cased) through the Hop GSTIN lookup endpoint. */
    fun lookupHopGstin(gstin: String, onResult: (data: HopGstinLookup?, error: String?) -> Unit) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    onResult(null, "Not logged in"); return@launch
                }
                val response = deps.repository.hopGstinLookup(token, gstin.trim().uppercase())
                // As with delete, a 2xx reply without success set to false is accepted, even if
                // data is null.
                if (response.isSuccessful && response.body()?.success != false) onResult(response.body()?.data, null)
                else onResult(null, response.body()?.error?.message ?: "GST lookup failed")
            } catch (e: Exception) {
                onResult(null, e.message)
            }
        }
    }

    /** Same as [lookupHopGstin], but through the masters GSTIN lookup endpoint. */
    fun lookupMastersGstin(gstin: String, onResult: (data: HopGstinLookup?, error: String?) -> Unit) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    onResult(null, "Not logged in"); return@launch
                }
                val response = deps.repository.mastersGstinLookup(token, gstin.trim().uppercase())
                if (response.isSuccessful && response.body()?.success != false) onResult(response.body()?.data, null)
                else onResult(null, response.body()?.error?.message ?: "GST lookup failed")
            } catch (e: Exception) {
                onResult(null, e.message)
            }
        }
    }

    /** Checks for existing customers or vendors matching the given company, mobile or GST number. */
    fun checkHopPartyDuplicates(
        company: String,
        mobile: String?,
        gstNo: String?,
        excludeId: Long?,
        excludeKind: String?,
        onMatches: (List<HopPartyDupMatch>) -> Unit
    ) {
        deps.scope.launch {
            try {
                // With no token this returns without calling onMatches at all.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                // The search scope is always "both"; only the company name is trimmed here.
                val response = deps.repository.hopCheckPartyDuplicates(
                    token,
                    HopPartyDupCheckRequest(
                        company.trim(),
                        mobile,
                        gstNo,
                        "both",
                        excludeId,
                        excludeKind
                    )
                )
                if (response.isSuccessful) {
                    onMatches(response.body()?.data?.matches ?: emptyList())
                } else {
                    onMatches(emptyList())
                }
            } catch (_: Exception) {
                onMatches(emptyList())
            }
        }
    }

}
