package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.HopFinancialYear
import com.talterel.nexora20.data.model.HopFixedAsset
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.first

class HopViewModel(private val deps: NexoraViewModelDeps) {

    suspend fun loadHopFixedAssets(): List<HopFixedAsset> {
        // Reads the current token once, and a missing token throws before any request is sent.
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopFixedAssets(token)
        // Only an explicit success=false fails here, so a 2xx reply with no body or no success
        // flag counts as success.
        if (r.isSuccessful && r.body()?.success != false) {
            return r.body()?.data?.assets ?: emptyList()
        }
        // The server's own error message takes precedence over the generic HTTP text.
        throw Exception(r.body()?.error?.message ?: plainHttpError("Assets failed", r))
    }

    suspend fun createHopFixedAsset(name: String, cost: Double, lifeMonths: Int): HopFixedAsset {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopCreateFixedAsset(token, mapOf("name" to name, "purchase_cost" to cost, "life_months" to lifeMonths))
        // A successful response without an asset falls through to the error below
        if (r.isSuccessful && r.body()?.success != false && r.body()?.data != null) {
            return r.body()!!.data!!
        }
        throw Exception(r.body()?.error?.message ?: plainHttpError("Create asset failed", r))
    }

    suspend fun runHopDepreciation(): Int {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopRunDepreciation(token)
        if (r.isSuccessful && r.body()?.success != false) {
            // Map values are untyped, so count is read as any Number, e.g. 3.0 gives 3. A missing
            // or non-numeric count gives 0.
            return (r.body()?.data?.get("count") as? Number)?.toInt() ?: 0
        }
        throw Exception(r.body()?.error?.message ?: plainHttpError("Depreciation failed", r))
    }

    suspend fun loadHopFinancialYears(): List<HopFinancialYear> {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopFinancialYears(token)
        if (r.isSuccessful && r.body()?.success != false) {
            return r.body()?.data?.years ?: emptyList()
        }
        throw Exception(r.body()?.error?.message ?: plainHttpError("Financial years failed", r))
    }

    suspend fun closeHopFinancialYear(id: Long) {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopCloseFinancialYear(token, id)
        // No body is needed here; success carries no data.
        if (r.isSuccessful && r.body()?.success != false) return
        throw Exception(r.body()?.error?.message ?: plainHttpError("Close year failed", r))
    }
}
