package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.FilledOrderSummary
import com.talterel.nexora20.data.model.SoSplitOrAdditionalPrompt
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class OrderDeskViewModel(
    private val deps: NexoraViewModelDeps,
) {
    private val _soSplitOrAdditionalPrompt = MutableStateFlow<SoSplitOrAdditionalPrompt?>(null)
    private val _isSoPackUploading = MutableStateFlow(false)
    private val _filledOrders = MutableStateFlow<List<FilledOrderSummary>>(emptyList())

    private var soPackRawPayload: JsonObject? = null
    private var soPackPendingMatchFoId: Long? = null

    fun confirmSoSplit(parentSoNumber: String) {
        // A pending match id takes precedence over the prompt's id; with neither, nothing happens.
        val foId = soPackPendingMatchFoId ?: _soSplitOrAdditionalPrompt.value?.filledOrderId ?: return
        if (parentSoNumber.isBlank()) { deps.showSnackbar("Choose parent SO for split"); return }
        // The prompt is cleared before the launch, so it closes even if the payload or token later
        // turns out to be missing.
        _soSplitOrAdditionalPrompt.value = null
        deps.scope.launch {
            val payload = soPackRawPayload ?: return@launch
            val token = deps.tokenManager.accessToken.first() ?: return@launch
            _isSoPackUploading.value = true
            // CancellationException is rethrown so a cancelled scope ends the coroutine instead of
            // showing a "failed" snackbar.
            try { runSoPackFoMatch(token, foId, payload, soPackBuyerLabel(payload), "split", parentSoNumber) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { deps.showSnackbar(e.message ?: "SO split failed") }
            finally { _isSoPackUploading.value = false }
        }
    }

    suspend fun ensureFilledOrdersForMatch() {
        // An empty list counts as not loaded, so an empty server result is fetched again next
        // time.
        if (_filledOrders.value.isNotEmpty()) return
        val uid = deps.snapshotUserId()
        if (uid != null) {
            // Cached orders are shown first; offline they are all there is.
            val cachedList: List<FilledOrderSummary>? = withContext(Dispatchers.IO) {
                deps.offlineCache.load(uid, "filled_orders", object : TypeToken<List<FilledOrderSummary>>() {}.type)
            }
            if (!cachedList.isNullOrEmpty()) {
                _filledOrders.value = cachedList
                // With cached data and a connection, the network list still replaces it below.
                if (!deps.isOnline()) return
            }
        }
        if (!deps.isOnline()) return
        val token = deps.tokenManager.accessToken.first() ?: return
        try {
            val resp = deps.apiWithWakeRetry {
                deps.repository.getFilledOrdersList(token)
            }
            if (resp.isSuccessful) {
                // A null body stores and caches an empty list.
                val list = resp.body()?.filledOrders ?: emptyList<FilledOrderSummary>()
                _filledOrders.value = list
                if (uid != null) withContext(Dispatchers.IO) {
                    deps.offlineCache.save(uid, "filled_orders", list)
                }
            }
        } catch (e: Exception) {
            // Failures are only logged, and any cached list stays shown.
            Log.w("AuthViewModel", "ensureFilledOrdersForMatch", e)
        }
    }

}
