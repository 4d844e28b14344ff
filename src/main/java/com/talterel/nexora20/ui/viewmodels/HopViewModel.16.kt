package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.HopBankAccountsPayload
import com.talterel.nexora20.data.model.HopBankEntry
import com.talterel.nexora20.data.model.HopBooksReportMeta
import com.talterel.nexora20.data.model.HopCheque
import com.talterel.nexora20.data.model.HopFirmProfile
import com.talterel.nexora20.data.model.HopProduct
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import com.talterel.nexora20.util.withColdStartRetry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class HopViewModel(
    private val deps: NexoraViewModelDeps,
) {
    private val _hopProducts = MutableStateFlow<List<HopProduct>>(emptyList())
    private val _hopBankAccounts = MutableStateFlow<HopBankAccountsPayload?>(null)
    private val _hopCheques = MutableStateFlow<List<HopCheque>>(emptyList())
    private val _hopBankEntries = MutableStateFlow<List<HopBankEntry>>(emptyList())
    private val _hopFirmProfile = MutableStateFlow<HopFirmProfile?>(null)
    private val _hopBooksCatalog = MutableStateFlow<List<HopBooksReportMeta>>(emptyList())

    suspend fun saveHopFirmProfile(profile: HopFirmProfile): HopFirmProfile {
        // With no stored token, fail before any request is sent.
        val token = deps.tokenManager.getAccessToken().first() ?: throw Exception("Not logged in — please sign in again")
        val r = withColdStartRetry { deps.repository.patchHopFirmProfile(token, profile) }
        val b = r.body()
        // Saving is stricter than the fetches: a missing body, a false success flag or missing
        // data all count as failure, so the cached profile is never set to null here.
        if (!r.isSuccessful || b == null || !b.success || b.data == null) {
            throw Exception(b?.error?.message ?: plainHttpError("Save failed", r))
        }
        // The cache takes the server's returned profile, not the argument, so changes made by the
        // server are kept.
        _hopFirmProfile.value = b.data
        return b.data
    }

    fun fetchHopProducts(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopProducts(token)
            val b = r.body()
            // A successful response with no body is accepted and empties the list instead of
            // failing.
            if (!r.isSuccessful || (b != null && !b.success)) {
                throw Exception(b?.error?.message ?: plainHttpError("Products failed", r))
            }
            _hopProducts.value = b?.data ?: emptyList()
        }
    }

    fun fetchHopBankAccounts(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopBankAccounts(token)
            val b = r.body()
            // When the account request fails, this throw skips the entry and cheque requests too.
            if (!r.isSuccessful || (b != null && !b.success)) {
                throw Exception(b?.error?.message ?: plainHttpError("Banking failed", r))
            }
            // A successful response with no body clears the accounts to null.
            _hopBankAccounts.value = b?.data
            // Entries and cheques are best-effort: failures leave the previous values in place.
            val e = deps.repository.getHopBankEntries(token)
            val eb = e.body()
            if (e.isSuccessful && (eb == null || eb.success)) {
                _hopBankEntries.value = eb?.data ?: emptyList()
            }
            val c = deps.repository.hopCheques(token, null)
            val cb = c.body()
            if (c.isSuccessful && (cb == null || cb.success)) {
                _hopCheques.value = cb?.data?.cheques ?: emptyList()
            }
        }
    }

    fun fetchHopBooksCatalog(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.hopBooksList(token)
            val body = r.body()
            if (!r.isSuccessful || (body != null && !body.success)) {
                throw Exception(body?.error?.message ?: plainHttpError("Books list failed", r))
            }
            _hopBooksCatalog.value = body?.data?.reports ?: emptyList()
        }
    }

}
