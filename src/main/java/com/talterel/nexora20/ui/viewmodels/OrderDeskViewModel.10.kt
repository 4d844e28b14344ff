package com.talterel.nexora20.ui.viewmodels

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talterel.nexora20.data.model.NoSheetPackRequest
import com.talterel.nexora20.data.model.NoSheetPrompt
import com.talterel.nexora20.data.model.SoDirectAmConfirmPrompt
import com.talterel.nexora20.data.model.SoPackAnalyzeData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class OrderDeskViewModel(internal val deps : NexoraViewModelDeps) {
    private var soPackRawPayload: JsonObject? = null
    private val _isSoPackUploading: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val _soPackBusyTitle = MutableStateFlow<String?>(null)

    private val _soPackBusyTip = MutableStateFlow<String?>(null)

    private val _soPackBusyEyebrow = MutableStateFlow<String?>(null)
    private val _soDirectAmPrompt = MutableStateFlow<SoDirectAmConfirmPrompt?>(null)
    private val _noSheetPrompt = MutableStateFlow<NoSheetPrompt?>(null)
    fun confirmSoDirectAmSave() {
        deps.scope.launch {
            val token: String = deps.tokenManager.getAccessToken().first() ?: run {
                deps.showSnackbar("Not logged in")
                return@launch
            }
            val payload = soPackRawPayload ?: run {
                deps.showSnackbar("Analyze a SO Pack first")
                return@launch
            }
            val prompt = _soDirectAmPrompt.value
            // The prompt is read, then cleared before the save, so the dialog closes at once. It
            // may already be null here and is passed on as is.
            _soDirectAmPrompt.value = null
            _isSoPackUploading.value = true
            _soPackBusyEyebrow.value = "Order Match"
            _soPackBusyTitle.value = "Saving Sales Order"
            _soPackBusyTip.value = "Article Master match — saving…"
            try {
                val metaPayload = payload.getAsJsonObject("meta")
                val sourceFilename: String? = metaPayload?.get("source_filename")?.asString
                val resp = deps.apiWithWakeRetry { deps.repository.saveSoDirectAm(token, payload, prompt, sourceFilename) }
                val saveBody = resp.body()
                if (resp.isSuccessful && saveBody?.success == true) {
                    val data = saveBody?.data
                    // A top-level runId wins, and run.id is the fallback.
                    val runId = data?.runId ?: data?.run?.id
                    val matchSummary = data?.articleMasterMatch
                    // A missing match summary reads as "0/0".
                    deps.showSnackbar("SO saved (no FO) — Article Master ${matchSummary?.matched ?: 0}/${matchSummary?.total ?: 0} SKU matched")
                    fetchOrderMatchRuns()
                    fetchOrderLifecycleList()
                    // Both lists refresh even when no run id came back. The detail view opens only
                    // when one did.
                    if (runId != null) openOrderMatchDetail(runId)
                } else {
                    val raw: String? = resp.errorBody()?.string()
                    var msg: String? =
                        if (raw != null) try {
                            JsonParser.parseString(raw).asJsonObject
                                .getAsJsonObject("error")?.get("message")?.asString
                        } catch (_: Exception) {
                            null
                        } else null
                    // This covers an error body that is missing, not JSON, or has no
                    // error.message.
                    if (msg == null) msg = plainHttpError("SO save failed", resp)
                    deps.showSnackbar(msg)
                }
            } catch (e: Exception) {
                // Rethrown so coroutine cancellation ends the job instead of showing up as a "SO
                // save failed" snackbar.
                if (e is CancellationException) throw e
                deps.showSnackbar(e.message ?: "SO save failed")
            } finally {
                // Runs on every path once the busy flag is set. The early returns above exit
                // before it is ever raised.
                _isSoPackUploading.value = false
            }
        }
    }

    private suspend fun offerSoDirectAmMatch(
        token: String,
        payload: JsonObject,
        buyer: String?,
        typed: SoPackAnalyzeData?
    ) {
        // Asks the server to plan each SO (new / already saved / changed) and opens the decision prompt.
        _soPackBusyEyebrow.value = "Sales Orders"
        _soPackBusyTitle.value = "Checking each SO"
        _soPackBusyTip.value = "New / already saved / changed — one decision per SO…"
        val sourceFilename: String? = payload.getAsJsonObject("meta")?.get("source_filename")?.asString
        try {
            val resp = deps.apiWithWakeRetry { deps.repository.planSoNoSheet(token, NoSheetPackRequest(raw = payload, sourceFilename = sourceFilename)) }
            val body = resp.body()
            // A body without a success flag still counts as success, as long as data is present.
            if (resp.isSuccessful && body?.success != false && body?.data != null) {
                // Returning here skips the error snackbar below.
                _noSheetPrompt.value = NoSheetPrompt(run = body.data, unreadPdfs = unreadPdfs(payload))
                return
            }
            val msg = body?.error?.message ?: plainHttpError("Could not check the SOs", resp)
            deps.showSnackbar(msg)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            deps.showSnackbar(e.message ?: "Could not check the SOs")
        }
    }

}
