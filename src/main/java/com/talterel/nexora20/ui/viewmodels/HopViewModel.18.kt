package com.talterel.nexora20.ui.viewmodels

import androidx.lifecycle.ViewModel
import com.talterel.nexora20.data.model.HopNamedMaster
import com.talterel.nexora20.data.model.HopReorderData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class HopViewModel(
    internal val deps: NexoraViewModelDeps,
) : ViewModel() {

    private val _hopStockReorder = MutableStateFlow<HopReorderData?>(null)

    private val _hopItemCategories = MutableStateFlow<List<HopNamedMaster>>(emptyList())
    val hopItemCategories: StateFlow<List<HopNamedMaster>> = _hopItemCategories.asStateFlow()

    private val _hopUnits = MutableStateFlow<List<HopNamedMaster>>(emptyList())
    val hopUnits: StateFlow<List<HopNamedMaster>> = _hopUnits.asStateFlow()

    fun fetchHopStockReorder(showWakeUi: Boolean = false) = hopModuleLoad(showWakeUi) { token ->
        val r = deps.repository.hopStockReorder(token)
        // A missing body or a missing success flag is not treated as failure here, so the stored
        // reorder data can become null.
        if (!r.isSuccessful || r.body()?.success == false) {
            // The server's own error message takes priority over the generic HTTP text.
            throw Exception(r.body()?.error?.message ?: plainHttpError("Reorder failed", r))
        }
        _hopStockReorder.value = r.body()?.data
    }

    fun fetchHopItemSettings(showWakeUi: Boolean = true) = hopModuleLoad(showWakeUi) { token ->
        val c = deps.repository.hopItemCategories(token)
        if (!c.isSuccessful || c.body()?.success == false) {
            throw Exception(c.body()?.error?.message ?: plainHttpError("Categories failed", c))
        }
        // Categories are stored before units are requested, so a units failure leaves new
        // categories beside the old units.
        _hopItemCategories.value = c.body()?.data?.categories ?: emptyList()
        val u = deps.repository.hopUnits(token)
        if (!u.isSuccessful || u.body()?.success == false) {
            throw Exception(u.body()?.error?.message ?: plainHttpError("Units failed", u))
        }
        _hopUnits.value = u.body()?.data?.units ?: emptyList()
    }

    suspend fun createHopItemCategory(name: String): Boolean {
        // A blank name is rejected before any token read or request.
        if (name.isBlank()) throw Exception("Name required")
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopCreateItemCategory(token, name)
        // Creation counts only when success is explicitly true, which is stricter than the fetch
        // checks above.
        if (r.isSuccessful && r.body()?.success == true) {
            // Refreshes both lists without the wake UI.
            fetchHopItemSettings(showWakeUi = false)
            return true
        }
        throw Exception(r.body()?.error?.message ?: plainHttpError("Save failed", r))
    }

    suspend fun createHopUnit(name: String): Boolean {
        if (name.isBlank()) throw Exception("Name required")
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val r = deps.repository.hopCreateUnit(token, name)
        if (r.isSuccessful && r.body()?.success == true) {
            fetchHopItemSettings(showWakeUi = false)
            return true
        }
        throw Exception(r.body()?.error?.message ?: plainHttpError("Save failed", r))
    }

    suspend fun closeHopCheque(id: Long, accountId: Long, date: String? = null): Boolean {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        // account_id is always sent, while the date is optional.
        val body = mutableMapOf<String, Any>("account_id" to accountId)
        // The date is only sent when one is given.
        if (!date.isNullOrBlank()) body["date"] = date
        val r = deps.repository.hopCloseCheque(token, id, body)
        if (r.isSuccessful && r.body()?.success == true) {
            // Closing a cheque changes account data, so the bank accounts are reloaded.
            fetchHopBankAccounts(showWakeUi = false)
            return true
        }
        throw Exception(r.body()?.error?.message ?: plainHttpError("Close cheque failed", r))
    }
}
