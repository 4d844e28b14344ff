package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.HopCreateDispatchRequest
import com.talterel.nexora20.data.model.HopCreateProductRequest
import com.talterel.nexora20.data.model.HopCreateSampleRequest
import com.talterel.nexora20.data.model.HopProduct
import com.talterel.nexora20.data.model.HopStockJournalRequest
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class HopViewModel(internal val deps: NexoraViewModelDeps) {

    /**
     * Starts empty and is replaced whole on each successful fetch.
     */
    private val _hopStock = MutableStateFlow<List<HopProduct>>(emptyList())

    fun fetchHopStock(showWakeUi: Boolean) {
        hopModuleLoad(showWakeUi) { token ->
            val r = deps.repository.getHopStock(token)
            // A successful response without a body counts as an empty stock list
            if (!r.isSuccessful || r.body()?.success == false) {
                // The server's own error message wins over the generic HTTP text.
                throw Exception(r.body()?.error?.message ?: plainHttpError("Stock failed", r))
            }
            _hopStock.value = r.body()?.data ?: emptyList()
        }
    }

    suspend fun createHopStockJournal(request: HopStockJournalRequest): Boolean {
        // With no access token this throws before any request is sent.
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.createHopStockJournal(token, request)
        // Only an explicit success of true counts here, so a missing flag or body fails, unlike
        // the stock fetch. The method never returns false: it returns true or throws.
        return if (r.isSuccessful && r.body()?.success == true) {
            // A journal changes quantities, so both stock and product lists are reloaded, with the
            // wake UI off.
            fetchHopStock(false); fetchHopProducts(false); true
        } else throw Exception(r.body()?.error?.message ?: plainHttpError("Stock adjust failed", r))
    }

    suspend fun createHopProduct(request: HopCreateProductRequest): Boolean {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.createHopProduct(token, request)
        return if (r.isSuccessful && r.body()?.success == true) {
            fetchHopProducts(false); fetchHopStock(false); true
        } else throw Exception(r.body()?.error?.message ?: plainHttpError("Create product failed", r))
    }

    suspend fun updateHopProduct(productId: Long, request: HopCreateProductRequest): Boolean {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.updateHopProduct(token, productId, request)
        return if (r.isSuccessful && r.body()?.success == true) {
            fetchHopProducts(false); fetchHopStock(false); true
        } else throw Exception(r.body()?.error?.message ?: plainHttpError("Update product failed", r))
    }

    suspend fun createHopSample(request: HopCreateSampleRequest): Boolean {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.createHopSample(token, request)
        return if (r.isSuccessful && r.body()?.success == true) {
            // Only the samples list is reloaded; stock is left as it was.
            fetchHopSamples(false); true
        } else throw Exception(r.body()?.error?.message ?: plainHttpError("Create sample failed", r))
    }

    suspend fun createHopDispatch(request: HopCreateDispatchRequest): Boolean {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.createHopDispatch(token, request)
        return if (r.isSuccessful && r.body()?.success == true) {
            fetchHopDispatches(false); true
        } else throw Exception(r.body()?.error?.message ?: plainHttpError("Create dispatch failed", r))
    }

}
