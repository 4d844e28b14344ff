package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.HopBankEntryRequest
import com.talterel.nexora20.data.model.HopCreateBankAccountRequest
import com.talterel.nexora20.data.model.HopSuggestRateData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.first

class HopViewModel(
    private val deps: NexoraViewModelDeps
) {
    suspend fun downloadHopTallyExport(kind: String, from: String, to: String): Pair<ByteArray, String> {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        // Any kind other than "csv" gets the XML export, and the file name below uses the same
        // test, so both must change together.
        val r = if (kind == "csv") deps.repository.hopExportTallyCsv(token, from, to)
        else deps.repository.hopExportTallyXml(token, from, to)
        if (!r.isSuccessful) {
            throw Exception(plainHttpError("Export failed", r))
        }
        val body = r.body() ?: throw Exception("Empty export")
        // The whole export is read into memory at once.
        val bytes = body.bytes()
        val name = if (kind == "csv") "nexora_tally_daybook.csv" else "nexora_tally_export.xml"
        return Pair(bytes, name)
    }

    /** Optional line-level rate suggestion - returns null on any failure. */
    suspend fun hopSuggestRateForLine(partyType: String, partyId: Long, itemName: String, qty: Double = 0.0): HopSuggestRateData? {
        // Every failure, including no login, gives null so the caller can go on without a
        // suggestion.
        val token = deps.tokenManager.accessToken.first() ?: return null
        val r = deps.repository.hopSuggestRate(token, partyType, partyId, itemName = itemName, qty = qty)
        if (!r.isSuccessful) return null
        val body = r.body() ?: return null
        if (!body.success) return null
        return body.data
    }

    /** Entry warnings check. Returns list of message strings (empty if none or on failure). */
    suspend fun hopEntryWarningsCheck(body: Map<String, Any?>): List<String> {
        // No login, an HTTP failure or success=false all give an empty list, just like having no
        // warnings.
        val token = deps.tokenManager.accessToken.first() ?: return emptyList()
        val r = deps.repository.hopEntryWarnings(token, body)
        if (!r.isSuccessful) return emptyList()
        val resp = r.body() ?: return emptyList()
        if (!resp.success) return emptyList()
        @Suppress("UNCHECKED_CAST")
        val data = resp.data as? kotlin.collections.Map<String, Any?> ?: return emptyList()
        val warnings = data["warnings"] as? List<*> ?: return emptyList()
        // Entries that are not maps or have no "message" are dropped rather than failing the whole
        // check.
        return warnings.mapNotNull { (it as? Map<*, *>)?.get("message")?.toString() }
    }

    suspend fun createHopBankAccount(request: HopCreateBankAccountRequest): Boolean {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val response = deps.repository.createHopBankAccount(token, request)
        if (response.isSuccessful && response.body()?.success == true) {
            // Only a confirmed save calls fetchHopBankAccounts(false).
            fetchHopBankAccounts(false)
            return true
        }
        // A 2xx reply whose body lacks success=true also ends here, and the server's own error
        // message wins over the generic HTTP text.
        throw Exception(response.body()?.error?.message ?: plainHttpError("Save account failed", response))
    }

    suspend fun createHopBankEntry(request: HopBankEntryRequest): Boolean {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val response = deps.repository.createHopBankEntry(token, request)
        if (response.isSuccessful && response.body()?.success == true) {
            fetchHopBankAccounts(false)
            return true
        }
        throw Exception(response.body()?.error?.message ?: plainHttpError("Save entry failed", response))
    }

}
