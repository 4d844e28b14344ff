package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.HopOverdueBillsData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class HopViewModel(internal val deps: NexoraViewModelDeps) {

    private val _hopOverdueBills = MutableStateFlow<HopOverdueBillsData?>(null)
    suspend fun hopPaymentReminderText(txnId: Long): String? {
        // A missing token throws before any request is made.
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopPaymentReminder(token, txnId)
        // Only an explicit success=true counts; a missing body or flag fails here, unlike the
        // report, insights and overdue calls, where only an explicit false fails.
        return if (r.isSuccessful && r.body()?.success == true) {
            r.body()?.data?.text
        } else {
            throw Exception(r.body()?.error?.message ?: plainHttpError("Reminder failed", r))
        }
    }

    suspend fun loadHopBookReport(key: String?, from: String?, to: String?): String {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        // Blank date strings go out as null rather than as empty parameters.
        val r = deps.repository.hopBooksReport(token, key, from?.takeIf { it.isNotBlank() }, to?.takeIf { it.isNotBlank() }, to?.takeIf { it.isNotBlank() })
        return if (r.isSuccessful && r.body()?.success != false) {
            // A missing body or data gives an empty map, so the result is "". A list of 12 rows
            // shows as "k: 12 rows", and a map shows its first 6 entries.
            val data = r.body()?.data ?: emptyMap()
            // One line per report section, at most 40 sections
            data.entries.take(40).joinToString("\n") { (k, v) ->
                val vv = when (v) {
                    is List<*> -> "${v.size} rows"
                    is Map<*, *> -> v.entries.take(6).joinToString { "${it.key}=${it.value}" }
                    else -> v?.toString() ?: ""
                }
                "$k: $vv"
            }
        } else {
            throw Exception(r.body()?.error?.message ?: plainHttpError("Report failed", r))
        }
    }

    suspend fun loadHopBookInsights(key: String?, from: String?, to: String?): List<String> {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopBooksInsights(token, key, from?.takeIf { it.isNotBlank() }, to?.takeIf { it.isNotBlank() })
        return if (r.isSuccessful && r.body()?.success != false) {
            r.body()?.data?.points ?: emptyList()
        } else {
            throw Exception(r.body()?.error?.message ?: plainHttpError("Insights failed", r))
        }
    }

    fun fetchHopOverdueBills(showWakeUi: Boolean = true) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.hopOverdueBills(token)
            if (r.isSuccessful && r.body()?.success != false) {
                // A success with null data clears the previously stored bills.
                _hopOverdueBills.value = r.body()?.data
            } else {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Overdue failed", r))
            }
        }
    }

}
