package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.CreateDistributorRequest
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.data.model.VisitingCardFields
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.util.VisitingCardScanStage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Local updates to the distributor and retailer lists, removal from those lists, creating a
// distributor, loading one for editing, and the read-only state flows for card scanning.
// Members used here, declared elsewhere in the class:
//   val distributors: StateFlow<List<DistributorParty>>
//   fun persistPartyListsToDisk()
class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {
    private val _isCreatingParty = MutableStateFlow(false)
    private val _createPartyError = MutableStateFlow<String?>(null)
    private val _distributors = MutableStateFlow<List<DistributorParty>>(emptyList())
    private val _retailers = MutableStateFlow<List<DistributorParty>>(emptyList())
    private val _isScanningCard = MutableStateFlow(false)
    private val _scanCardStage = MutableStateFlow(VisitingCardScanStage.IDLE)
    private val _scannedCardFields = MutableStateFlow(VisitingCardFields())
    private val _scanCardNote = MutableStateFlow("")
    private var partiesLoadedOnce = false

    val isScanningCard: StateFlow<Boolean> = _isScanningCard.asStateFlow()
    val scanCardStage: StateFlow<VisitingCardScanStage> = _scanCardStage.asStateFlow()
    val scannedCardFields: StateFlow<VisitingCardFields> = _scannedCardFields.asStateFlow()
    val scanCardNote: StateFlow<String> = _scanCardNote.asStateFlow()

    fun upsertDistributorLocal(party: DistributorParty) {
        val id = party.id
        val next = _distributors.value.toMutableList()
        // A party with a null id never matches an existing entry, so it is always added as a new
        // one.
        val idx = if (id != null) next.indexOfFirst { it.id == id } else -1
        if (idx >= 0) next[idx] = party else next.add(0, party)
        // Distributors are re-sorted by city, with a missing city sorting as empty, then by firm
        // name, so a new entry added at the front does not stay there. Retailers below keep
        // insertion order.
        _distributors.value = next.sortedWith(compareBy<DistributorParty> { it.city.orEmpty() }.thenBy { it.firmName })
        partiesLoadedOnce = true
        persistPartyListsToDisk()
    }

    fun upsertRetailerLocal(party: DistributorParty) {
        val id = party.id
        val next = _retailers.value.toMutableList()
        val idx = if (id != null) next.indexOfFirst { it.id == id } else -1
        if (idx >= 0) next[idx] = party else next.add(0, party)
        _retailers.value = next
        partiesLoadedOnce = true
        persistPartyListsToDisk()
    }

    fun removePartyLocal(kind: String, id: Long) {
        // Kind is matched case-insensitively. An unknown kind removes nothing but still persists.
        when (kind.lowercase()) {
            "distributor" -> _distributors.value = _distributors.value.filterNot { it.id == id }
            "retailer" -> _retailers.value = _retailers.value.filterNot { it.id == id }
        }
        persistPartyListsToDisk()
    }

    fun createDistributor(body: CreateDistributorRequest, onSuccess: () -> Unit = {}) {
        deps.scope.launch {
            _isCreatingParty.value = true
            _createPartyError.value = null
            try {
                val token = deps.tokenManager.getAccessToken().first() ?: run {
                    _createPartyError.value = "Not logged in"
                    return@launch
                }
                val firm = body.firmName?.trim() ?: ""
                val contact = body.name?.trim() ?: ""
                // Either a firm name or a contact name is enough. The request is rejected only
                // when both are blank.
                if (firm.isBlank() && contact.isBlank()) {
                    _createPartyError.value = "Firm name is required"
                    return@launch
                }
                val response = deps.repository.createMasterDistributor(token, body)
                val respBody = response.body()
                // A save counts only when HTTP succeeds, the body reports success and carries
                // data. Otherwise the server's error message is shown, or the status code.
                if (response.isSuccessful && respBody?.success == true && respBody.data != null) {
                    upsertDistributorLocal(respBody.data)
                    deps.showSnackbar("Distributor saved — list updated")
                    onSuccess()
                } else {
                    val msg = respBody?.error?.message
                        ?: "Server save failed: ${response.code()}"
                    _createPartyError.value = msg
                }
            } catch (e: Exception) {
                _createPartyError.value = e.message
                Log.e("BdOps", "createDistributor", e)
            } finally {
                // This also runs on the early returns inside try, so the creating flag is always
                // cleared.
                _isCreatingParty.value = false
            }
        }
    }

    fun loadDistributorForEdit(id: Long, onLoaded: (DistributorParty?) -> Unit) {
        deps.scope.launch {
            try {
                // Without a token, the callback gets null and the cached copy is not tried.
                val token = deps.tokenManager.getAccessToken().first() ?: run {
                    onLoaded(null)
                    return@launch
                }
                val response = deps.repository.getMasterDistributor(token, id)
                val respBody = response.body()
                if (response.isSuccessful && respBody?.success == true && respBody.data != null) {
                    // The server copy replaces the cached entry and is written to disk before the
                    // callback runs.
                    upsertDistributorLocal(respBody.data)
                    onLoaded(respBody.data)
                } else {
                    // Fall back to the locally cached copy
                    onLoaded(distributors.value.find { it.id == id })
                }
            } catch (e: Exception) {
                Log.e("BdOps", "loadDistributorForEdit", e)
                onLoaded(distributors.value.find { it.id == id })
            }
        }
    }

}
