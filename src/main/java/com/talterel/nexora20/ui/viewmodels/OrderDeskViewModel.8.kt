package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talterel.nexora20.data.model.FilledOrderSummary
import com.talterel.nexora20.data.model.SoPackAnalyzeData
import com.talterel.nexora20.data.model.SoPackFoPickPrompt
import com.talterel.nexora20.data.repository.AuthRepository
import com.talterel.nexora20.ui.i18n.BdUiCatalog
import com.talterel.nexora20.ui.screens.orderDeskCategoryOnly
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.util.SoPackUploadPrep
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class OrderDeskViewModel(internal val deps: NexoraViewModelDeps) {
    // ── SO Pack analyze + FO match ───────────────────────────────────────────────
    private val _soPackAnalyze = MutableStateFlow<SoPackAnalyzeData?>(null)
    private val _isSoPackUploading = MutableStateFlow(false)
    private val _soPackError = MutableStateFlow<String?>(null)
    private val _soPackBusyTitle = MutableStateFlow("Analyzing SO pack")
    private val _soPackBusyTip = MutableStateFlow("Uploading zip to server…")
    private val _soPackBusyEyebrow = MutableStateFlow("SO Pack Consolidate")
    private val _soPackFoPickPrompt = MutableStateFlow<SoPackFoPickPrompt?>(null)
    private var soPackRawPayload: JsonObject? = null
    private val soPackGson = Gson()
    private val _filledOrders = MutableStateFlow<List<FilledOrderSummary>>(emptyList())

    fun analyzeSoPack(bytes: ByteArray, filename: String) {
        deps.scope.launch {
            // Clear the previous run's result, prompt, error and raw payload first, so nothing
            // stale shows while this upload runs.
            _isSoPackUploading.value = true
            _soPackError.value = null
            _soPackAnalyze.value = null
            _soPackFoPickPrompt.value = null
            soPackRawPayload = null
            _soPackBusyEyebrow.value = "SO Pack Consolidate"
            _soPackBusyTitle.value = "Analyzing SO pack"
            _soPackBusyTip.value = "Starting analysis…"
            try {
                val token = deps.tokenManager.getAccessToken().first()
                    ?: return@launch deps.showSnackbar("Not logged in")
                val (uploadBytes, uploadName) = SoPackUploadPrep.prepare(bytes, filename)
                // A changed upload name means the prep step repacked the file, so the tip is
                // updated before the upload starts.
                if (!uploadName.equals(filename, ignoreCase = true)) {
                    _soPackBusyTip.value = "Unpacking RAR on device…"
                }
                val payload = deps.repository.analyzeSoPackWithProgress(
                    token = token,
                    bytes = uploadBytes,
                    filename = uploadName,
                ) { tip -> _soPackBusyTip.value = tip }
                soPackRawPayload = payload
                // If parsing fails, analyzed is null but the raw payload is still used for
                // matching. Every later read of analyzed is null-safe, and mixedStreams then
                // counts as false.
                val analyzed = try {
                    soPackGson.fromJson(payload, SoPackAnalyzeData::class.java)
                } catch (e: Exception) {
                    null
                }
                _soPackAnalyze.value = analyzed
                // A missing field counts as -1, so the snackbar then reports the Drive backup as
                // running in the background.
                val driveCount = payload.get("drive_backup_count")?.asInt ?: -1
                deps.showSnackbar(
                    when {
                        driveCount > 0 -> "SO Pack analyzed — $driveCount PDF(s) backed up to Drive"
                        driveCount == 0 -> "SO Pack analyzed — Drive backup skipped (check Settings → Google Drive)"
                        driveCount < 0 -> "SO Pack analyzed — Drive backup running in background"
                        else -> "SO Pack analyzed on server"
                    }
                )
                // Skipped when cloud is null.
                deps.cloud?.refreshGdriveAfterOrderDeskUpload()

                _soPackBusyEyebrow.value = "Order Match"
                _soPackBusyTitle.value = "Matching Filled Order"
                _soPackBusyTip.value = "Finding best FO for this buyer…"
                ensureFilledOrdersForMatch()
                refreshOrderMatchRunsQuiet(token)

                val buyerLabel = resolveSoPackBuyerLabel(payload, analyzed)
                val mixedStreams = analyzed?.meta?.mixedStreams == true
                val soCategory = soPackCategoryHintFromAnalyze(analyzed)
                val soStream = analyzed?.meta?.orderStream
                val zipName = analyzed?.meta?.sourceFilename

                // For a single-stream pack, a suggested FO with an id is matched right away.
                // Otherwise the user picks from the candidates. With no candidates, it falls back
                // to a direct AM match.
                if (!mixedStreams) {
                    val suggestedFo = suggestFilledOrderForBuyer(
                        _filledOrders.value, buyerLabel,
                        soCategory, soStream, zipName,
                    )
                    val foId = suggestedFo?.id
                    if (suggestedFo != null && foId != null) {
                        val foCat = orderDeskCategoryOnly(suggestedFo.category)
                        _soPackBusyTip.value = buildString {
                            append("Matching vs ${suggestedFo.displayName()}")
                            // The category suffix is left out when orderDeskCategoryOnly returns
                            // the em dash.
                            if (foCat != "—") append(" · $foCat")
                        }
                        runSoPackFoMatch(token, foId, payload, buyerLabel)
                    } else {
                        val candidates = foPickCandidates(
                            _filledOrders.value, buyerLabel,
                            soCategory, soStream, zipName,
                        )
                        if (candidates.isEmpty()) {
                            offerSoDirectAmMatch(token, payload, buyerLabel, analyzed)
                        } else {
                            val soCatDisplay = soCategory?.let { orderDeskCategoryOnly(it) }
                                ?.takeIf { it != "—" }
                            _soPackFoPickPrompt.value = SoPackFoPickPrompt(
                                buyerLabel = buyerLabel,
                                candidates = candidates,
                            )
                            deps.showSnackbar(
                                if (soCatDisplay != null) {
                                    "Pick the order sheet, or tap No order sheet — save SOs"
                                } else {
                                    "Pick an order sheet, or tap No order sheet — save SOs"
                                }
                            )
                        }
                    }
                } else {
                    // A mixed pack is never matched automatically; the user must pick. A missing
                    // stream count shows as 0.
                    val streamSo = analyzed?.meta?.streamSoCounts.orEmpty()
                    val mixedCandidates = foPickCandidates(
                        _filledOrders.value, buyerLabel,
                        soCategory, soStream, zipName,
                    )
                    if (mixedCandidates.isNotEmpty()) {
                        deps.showSnackbar(
                            "Mixed SO zip: ${streamSo["regular"] ?: 0} Regular + " +
                                "${streamSo["special"] ?: 0} Special — pick matching FO (Regular or Special Order)",
                        )
                        _soPackFoPickPrompt.value = SoPackFoPickPrompt(
                            buyerLabel = buyerLabel,
                            candidates = mixedCandidates,
                            mixedStreams = true,
                            streamSoCounts = streamSo,
                        )
                    } else {
                        offerSoDirectAmMatch(token, payload, buyerLabel, analyzed)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrow cancellation so the generic handler below does not swallow it and the
                // coroutine can stop.
                throw e
            } catch (e: Exception) {
                val raw = e.message.orEmpty()
                // Business errors are turned into a message by their code, in the session's help
                // language.
                val diagnosed = when (e) {
                    is AuthRepository.SoPackBusinessException ->
                        BdUiCatalog.SoPackUpload.forCode(e.code, deps.session!!.helpLanguage.value)
                    else -> null
                }
                val msg = when {
                    diagnosed != null -> diagnosed
                    // Messages that mention INTERNAL_ERROR or "stream" are shown as a dropped
                    // connection that is worth retrying.
                    raw.contains("INTERNAL_ERROR", ignoreCase = true) ||
                        raw.contains("stream", ignoreCase = true) ->
                        "Analyze connection dropped. Try again — large packs may need a second attempt."
                    raw.isNotBlank() -> raw
                    else -> "Network error during analyze"
                }
                deps.showSnackbar(msg)
                Log.e("OrderDesk", "Error analyzing SO pack", e)
            } finally {
                // Runs on every exit, including the missing-token return and cancellation, so the
                // busy state never sticks.
                _isSoPackUploading.value = false
            }
        }
    }
}
