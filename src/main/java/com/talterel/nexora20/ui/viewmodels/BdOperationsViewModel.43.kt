package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.data.model.DsrDraftResolveRequest
import com.talterel.nexora20.data.model.DsrPartyMatchCandidate
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {
    private val _distributors = MutableStateFlow<List<DistributorParty>>(emptyList())
    private val _retailers = MutableStateFlow<List<DistributorParty>>(emptyList())
    private val _dsrResolveCandidates = MutableStateFlow<List<DsrPartyMatchCandidate>>(emptyList())

    fun resolveDsrDraft(
        visitId: Long,
        body: DsrDraftResolveRequest,
        onNeedConfirm: (List<DsrPartyMatchCandidate>) -> Unit,
        onSuccess: () -> Unit
    ) {
        deps.scope.launch {
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in"); return@launch
                }
                val response = deps.repository.resolveDsrDraft(token, visitId, body)
                val env = response.body()
                // 409: possible duplicate party, the user has to confirm
                if (response.code() == 409) {
                    // On 409 Retrofit's body() is null, so the snackbar shows the fallback text
                    // and only the raw error body carries the server detail.
                    val errRaw = response.errorBody()?.string().orEmpty()
                    _dsrResolveCandidates.value = emptyList()
                    // The confirm callback always receives an empty list here, and the stored
                    // candidates are cleared to match.
                    onNeedConfirm(emptyList())
                    deps.showSnackbar(env?.error?.message ?: "Possible duplicate — confirm party")
                    Log.w("AuthViewModel", "resolve draft 409: $errRaw")
                    return@launch
                }
                // 409 is handled above so it doesn't end up in this generic failure branch.
                if (!response.isSuccessful || env == null || !env.success) {
                    deps.showSnackbar(env?.error?.message ?: "Resolve failed: ${response.code()}")
                    return@launch
                }
                deps.showSnackbar("Draft resolved — list updated")
                _dsrResolveCandidates.value = emptyList()
                fetchDsrDrafts()
                fetchDsrOpenDays()
                val data = env.data as? Map<*, *>
                // party_id may arrive as a number (e.g. 12.0 becomes 12) or as a string. A
                // non-numeric string gives null and skips the local insert rather than falling
                // back to linkPartyId.
                val partyId = when (val pid = data?.get("party_id")) {
                    is Number -> pid.toLong()
                    is String -> pid.toLongOrNull()
                    else -> body.linkPartyId
                }
                // The response kind wins, then the request kind, then "retailer".
                val kind = (data?.get("party_kind") as? String) ?: body.kind ?: "retailer"
                // Add the resolved party to the local list if it isn't there yet
                if (partyId != null) {
                    // Locale.ROOT keeps lowercasing independent of the device locale.
                    val isD = kind.lowercase(Locale.ROOT) == "distributor"
                    val already = if (isD) _distributors.value.any { it.id == partyId } else _retailers.value.any { it.id == partyId }
                    if (!already) {
                        val local = DistributorParty(
                            id = partyId,
                            name = body.name,
                            shopName = body.name,
                            city = body.city ?: body.location,
                            area = body.city ?: body.location,
                            address = body.address,
                            contactPerson = body.ownerName ?: body.contactPerson,
                            phone = body.phone,
                            distributorId = body.distributorId
                        )
                        if (kind.lowercase(Locale.ROOT) == "distributor") upsertDistributorLocal(local) else upsertRetailerLocal(local)
                    }
                }
                onSuccess()
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Resolve failed")
                Log.e("BdOps", "resolveDsrDraft", e)
            }
        }
    }

}
