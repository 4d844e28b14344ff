package com.talterel.nexora20.ui.viewmodels

import com.google.gson.JsonObject
import com.talterel.nexora20.data.model.NoSheetPrompt
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class OrderDeskViewModel(internal val deps: NexoraViewModelDeps) {

        // Busy overlay state shown while an SO pack is uploaded or saved.
        private val _isSoPackUploading = MutableStateFlow(false)
        private val _soPackBusyTitle   = MutableStateFlow("")
        private val _soPackBusyTip     = MutableStateFlow("")
        private val _soPackBusyEyebrow = MutableStateFlow("")
        /** The analyzed SO pack payload, saved on confirm. */
        private var soPackRawPayload: JsonObject? = null

        /** The open no-sheet prompt with its unread PDFs, or null when it is closed. */
        private val _noSheetPrompt = MutableStateFlow<NoSheetPrompt?>(null)

        /**
         * Pull the `source_pdf` names out of an SO-pack payload's `meta.errors` rows.
         * Best-effort: any shape mismatch degrades to an empty list rather than a crash.
         */
        private fun unreadPdfs(payload: JsonObject): List<String> =
            try {
                // One malformed row, such as a non-object entry or a JSON null `source_pdf`,
                // throws and empties the whole list rather than skipping just that row.
                payload.getAsJsonObject("meta")
                    ?.getAsJsonArray("errors")
                    ?.mapNotNull { el ->
                        el.asJsonObject
                            ?.get("source_pdf")
                            ?.asString
                    }
                    .orEmpty()
            } catch (_: Exception) {
                emptyList()
            }

        /** Close the no-sheet prompt without saving anything. */
        fun dismissNoSheet() {
            _noSheetPrompt.value = null
        }

        /**
         * Save every SO from the analyzed pack by its own number once the operator has
         * answered the [NoSheetPrompt] with [decisions].
         */
        fun confirmNoSheetSave(decisions: Map<String, String>) {
            deps.scope.launch {
                // With no access token the save stops silently: no overlay, no snackbar, and the
                // prompt stays open.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val payload = soPackRawPayload
                if (payload == null) {
                    deps.showSnackbar("Analyze a SO Pack first")
                    return@launch
                }
                // Read the prompt before clearing it, so its unread PDFs can be carried into the
                // reopened result prompt.
                val prompt = _noSheetPrompt.value
                val unreadPdfs = prompt?.unreadPdfs ?: emptyList()
                // The prompt closes before the request, so it is hidden while the busy overlay
                // shows.
                _noSheetPrompt.value = null

                _isSoPackUploading.value = true
                _soPackBusyEyebrow.value = "Sales Orders"
                _soPackBusyTitle.value = "Saving Sales Orders"
                _soPackBusyTip.value =
                    "Each SO by its own number — no order sheet needed…"
                try {
                    val sourceName = payload.getAsJsonObject("meta")
                        ?.get("source_filename")
                        ?.asString
                    // Each decision becomes one row: an entry {"a.pdf": "c1"} is sent as card_id
                    // "c1" with source_pdf "a.pdf". Empty decisions send no rows.
                    val response = deps.apiWithWakeRetry {
                        soPackApi.saveSalesOrders(
                            token = token,
                            request = SoAlbumSaveRequest(
                                parsedData = payload,
                                approvedCardIds = emptyList(),
                                confirmedOrderCards = decisions.toList().map { (pdf, cardId) ->
                                    mapOf("card_id" to cardId, "source_pdf" to pdf)
                                },
                                sourceFilename = sourceName,
                            ),
                        )
                    }
                    val body = response.body()
                    // A missing `success` flag counts as success; only an explicit false fails,
                    // and `data` must still be present.
                    if (response.isSuccessful && body?.success != false && body?.data != null) {
                        // Reopen the prompt with the save result for the unread PDFs.
                        _noSheetPrompt.value = NoSheetPrompt(
                            saveResult = body.data,
                            unreadPdfs = unreadPdfs,
                        )
                        // A null saved count is shown as 0.
                        deps.showSnackbar("${body.data.savedCount ?: 0} SO saved")
                        // Refresh the views built from the newly saved SOs.
                        fetchOrderMatchRuns()
                        fetchOrderLifecycleList()
                    } else {
                        deps.showSnackbar(body?.error?.message ?: plainHttpError("SO save failed", response))
                    }
                } catch (ce: CancellationException) {
                    // Rethrowing keeps coroutine cancellation working; without it the generic
                    // catch below would swallow the cancel and show a snackbar instead.
                    throw ce
                } catch (e: Exception) {
                    deps.showSnackbar(e.message ?: "SO save failed")
                } finally {
                    // The overlay is cleared on every exit path: success, failure, exception or
                    // cancellation.
                    _isSoPackUploading.value = false
                }
            }
        }

        /**
         * Save a name (and optional category) for an RFA number. [onDone] reports whether
         * the name was saved.
         */
        fun nameRfa(rfa: String, name: String, category: String?, onDone: (Boolean) -> Unit) {
            deps.scope.launch {
                // With no access token, onDone is never called.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                try {
                    val response = deps.apiWithWakeRetry {
                        labelsApi.saveRfaName(token, rfa, RfaNameRequest(name = name, category = category))
                    }
                    if (response.isSuccessful) {
                        deps.showSnackbar("RFA $rfa named")
                        onDone(true)
                    } else {
                        deps.showSnackbar(plainHttpError("Could not save the name", response))
                        onDone(false)
                    }
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    deps.showSnackbar(e.message ?: "Could not save the name")
                    onDone(false)
                }
            }
        }

    }
