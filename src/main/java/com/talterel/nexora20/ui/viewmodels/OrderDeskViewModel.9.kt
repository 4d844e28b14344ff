package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.google.gson.JsonObject
import com.talterel.nexora20.data.model.SoDirectAmConfirmPrompt
import com.talterel.nexora20.data.model.SoPackAnalyzeData
import com.talterel.nexora20.data.model.SoPackFoPickPrompt
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class OrderDeskViewModel(
    internal val deps: NexoraViewModelDeps,
) {

    /**
     * Stays null until a SO Pack has been analyzed; both match paths need it.
     */
    private var soPackRawPayload: JsonObject? = null

    private val _soPackAnalyze = MutableStateFlow(SoPackAnalyzeData())

    private val _isSoPackUploading = MutableStateFlow(false)
    private val _soPackBusyEyebrow = MutableStateFlow<String?>(null)
    private val _soPackBusyTitle = MutableStateFlow<String?>(null)
    private val _soPackBusyTip = MutableStateFlow<String?>(null)

    private val _soPackFoPickPrompt = MutableStateFlow<SoPackFoPickPrompt?>(null)

    private val _soDirectAmPrompt = MutableStateFlow<SoDirectAmConfirmPrompt?>(null)

    fun confirmSoPackFoMatch(filledOrderId: Long) {
        deps.scope.launch {
            // Both checks run before any busy state is set, so an early return leaves no progress
            // indicator showing.
            val raw = soPackRawPayload ?: run {
                deps.showSnackbar("Analyze a SO Pack first")
                return@launch
            }
            val token = deps.tokenManager.accessToken.first() ?: run {
                deps.showSnackbar("Not logged in")
                return@launch
            }
            // The pick prompt closes before matching starts, so it stays closed even if the match
            // fails.
            _soPackFoPickPrompt.value = null
            _isSoPackUploading.value = true
            _soPackBusyEyebrow.value = "Order Match"
            _soPackBusyTitle.value = "Matching Filled Order"
            _soPackBusyTip.value = "Matching FO vs SO Pack…"
            try {
                val buyerLabel = soPackBuyerLabel(raw)
                runSoPackFoMatch(
                    token,
                    filledOrderId,
                    raw,
                    buyerLabel,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not report it as a
                // failed match.
                throw e
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "FO match failed")
                Log.e("OrderDesk", "confirmSoPackFoMatch", e)
            } finally {
                // Clears the uploading flag on success, failure and cancellation alike.
                _isSoPackUploading.value = false
            }
        }
    }

    fun dismissSoPackFoPick() {
        _soPackFoPickPrompt.value = null
    }

    fun requestSoDirectAmFromFoPick() {
        val prompt = _soPackFoPickPrompt.value ?: return
        // The prompt is captured first because its buyer label is still needed after it is
        // cleared.
        _soPackFoPickPrompt.value = null
        deps.scope.launch {
            val token = deps.tokenManager.accessToken.first() ?: return@launch
            val typed = soPackRawPayload ?: return@launch
            offerSoDirectAmMatch(token, typed, prompt.buyerLabel, _soPackAnalyze.value)
        }
    }

    fun dismissSoDirectAmConfirm() {
        _soDirectAmPrompt.value = null
    }

}
