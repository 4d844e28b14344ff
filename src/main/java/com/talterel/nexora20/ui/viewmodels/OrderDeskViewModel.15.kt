package com.talterel.nexora20.ui.viewmodels

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.FilledOrderSummary
import com.talterel.nexora20.data.model.OrderMatchRunSummary
import com.talterel.nexora20.data.model.SoPackAnalyzeData
import com.talterel.nexora20.data.model.SoPackFoCompare
import com.talterel.nexora20.data.model.SoPackFoMatchRequest
import com.talterel.nexora20.data.model.SoPackParentCandidate
import com.talterel.nexora20.ui.i18n.BdUiCatalog
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow

class OrderDeskViewModel internal constructor(
    private val deps: NexoraViewModelDeps,
) {
    private val _soPackAnalyze = MutableStateFlow<SoPackAnalyzeData?>(null)
    private val _soPackError = MutableStateFlow<String?>(null)
    private val _soPackFoPickPrompt = MutableStateFlow<com.talterel.nexora20.data.model.SoPackFoPickPrompt?>(null)
    private val _soReplaceConfirmPrompt = MutableStateFlow<com.talterel.nexora20.data.model.SoReplaceConfirmPrompt?>(null)
    private val _soSplitOrAdditionalPrompt = MutableStateFlow<com.talterel.nexora20.data.model.SoSplitOrAdditionalPrompt?>(null)
    private var soPackRawPayload: JsonObject? = null
    private val soPackGson = Gson()

    private val _filledOrders = MutableStateFlow<List<FilledOrderSummary>>(emptyList())
    private val _orderMatchRuns = MutableStateFlow<List<OrderMatchRunSummary>>(emptyList())

    /**
     * Submits a filled-order match for a sales order pack, then updates prompts,
     * snackbars and match lists according to the server reply.
     */
    suspend fun runSoPackFoMatch(
        token: String,
        filledOrderId: Long,
        payload: JsonObject,
        buyerLabel: String?,
        confirmAction: String?,
        parentSoNumber: String?,
    ) {
        // Set before the request and cleared only on success, so after any failure it still holds
        // this filled order id.
        soPackPendingMatchFoId = filledOrderId
        val sourceFilename = payload.getAsJsonObject("meta")?.get("source_filename")?.asString
        val response = deps.repository.matchSoPackFilledOrder(
            token = token,
            request = SoPackFoMatchRequest(
                filledOrderId = filledOrderId,
                payload = payload,
                buyerLabel = buyerLabel,
                sourceFilename = sourceFilename,
                confirmAction = confirmAction,
                parentSoNumber = parentSoNumber,
            ),
        )
        // Both the HTTP status and the body's success flag must pass. A 2xx reply with success
        // false falls through to the error handling below.
        if (response.isSuccessful && response.body()?.success == true) {
            _soReplaceConfirmPrompt.value = null
            _soSplitOrAdditionalPrompt.value = null
            soPackPendingMatchFoId = null
            val data = response.body()?.data
            // Takes the top-level run id first and falls back to the nested run's id. If both are
            // null, no detail view is opened.
            val runId = data?.runId ?: data?.run?.id
            val revisionNote = data?.revisionNote
            val matchSnackbar = if (revisionNote.isNullOrBlank()) {
                "FO vs SO match saved"
            } else {
                "FO vs SO match saved — $revisionNote"
            }
            deps.showSnackbar(matchSnackbar)
            // The run block lets a missing diagnosis skip only this section, through return@run,
            // while the refreshes below still happen.
            run {
                val diag = data?.soPackDiagnosis ?: return@run
                // Lists at most 6 problem SOs and uses the file name when an entry has no SO
                // number. For example, 9 failures give 6 labels.
                val problemSos = diag.failed.orEmpty().mapNotNull { it.soNumber ?: it.file }.take(6)
                val code = diag.outcome
                // Catalog text for the outcome code wins over the server's message. The session
                // must be set here, or the !! throws.
                val diagMsg = BdUiCatalog.SoPackUpload.forCode(code, deps.session!!.helpLanguage.value) ?: diag.message
                if (!diagMsg.isNullOrBlank()) {
                    val suffix = if (problemSos.isNotEmpty()) {
                        " (${problemSos.joinToString(", ")})"
                    } else {
                        ""
                    }
                    deps.showSnackbar(diagMsg + suffix)
                }
            }
            val remaining = data?.remainingBuyerPacks.orEmpty()
            if (remaining.isNotEmpty()) {
                saveRemainingBuyerPacks(token, remaining)
            }
            fetchOrderMatchRuns()
            fetchOrderLifecycleList()
            deps.bd?.fetchDistributorPaymentStatus(true)
            if (runId != null) {
                openOrderMatchDetail(runId)
            }
            return
        }
        // Both sources are read from this one string, so the error body is read a single time.
        val errorBody = response.errorBody()?.string()
        // Any parse failure, such as a non-JSON body or a missing "error" object, gives null
        // instead of throwing.
        val errObj = runCatching {
            if (errorBody != null) JsonParser.parseString(errorBody).asJsonObject.getAsJsonObject("error") else null
        }.getOrNull()
        // The code from the error body wins over an error code carried in a parsed body.
        val errorCode = errObj?.get("code")?.asString
            ?: response.body()?.error?.code
        // The four named codes show their own snackbar or prompt and return. Only the else branch
        // continues to the generic handling below.
        val backendMsg = when (errorCode) {
            "stream_mismatch" -> {
                val mismatchMsg = BdUiCatalog.SoPackUpload.streamMismatch.pick(deps.session!!.helpLanguage.value)
                    .takeIf { it.isNotBlank() }
                    ?: errObj?.get("message")?.asString
                    ?: "Regular and Special orders cannot be cross-matched"
                deps.showSnackbar(mismatchMsg)
                return
            }
            "so_replace_confirmation_required" -> {
                // Malformed or missing compares give an empty list, and the confirm prompt is
                // still shown.
                val compares = runCatching {
                    soPackGson.fromJson<List<SoPackFoCompare>>(
                        errObj?.getAsJsonArray("compares"),
                        object : TypeToken<List<SoPackFoCompare>>() {}.type,
                    )
                }.getOrNull().orEmpty()
                _soReplaceConfirmPrompt.value = com.talterel.nexora20.data.model.SoReplaceConfirmPrompt(
                    filledOrderId = filledOrderId,
                    compares = compares,
                )
                return
            }
            "so_split_or_additional_required" -> {
                val parents = runCatching {
                    soPackGson.fromJson<List<SoPackParentCandidate>>(
                        errObj?.getAsJsonArray("parent_candidates"),
                        object : TypeToken<List<SoPackParentCandidate>>() {}.type,
                    )
                }.getOrNull().orEmpty()
                val newSummary = errObj?.getAsJsonObject("new_summary")
                _soSplitOrAdditionalPrompt.value = com.talterel.nexora20.data.model.SoSplitOrAdditionalPrompt(
                    filledOrderId = filledOrderId,
                    parentCandidates = parents,
                    newQty = newSummary?.get("qty")?.asDouble,
                    newNet = newSummary?.get("net")?.asDouble,
                    foLeftoverQty = errObj?.get("fo_leftover_qty")?.asDouble,
                    recommendedAction = errObj?.get("recommended_action")?.asString,
                )
                return
            }
            "so_already_in_system" -> {
                val hintCode = errObj?.get("hint_code")?.asString
                // The runs are refreshed first, so the lookup below sees a run created by an
                // earlier match.
                refreshOrderMatchRunsQuiet(token)
                val existingRun = _orderMatchRuns.value.find { it.filledOrderId == filledOrderId }
                val where = existingRun?.let {
                    if (it.soBuyerDistinctFromFoDistributor()) {
                        "${it.soBuyerLabel!!.trim()} (under ${it.distributorName!!.trim()} FO)"
                    } else {
                        it.title()
                    }
                }
                val already = when {
                    where != null -> "SO already in system — see $where in Sales Orders"
                    else -> errObj?.get("message")?.asString
                        ?: "SO already in system — no change detected"
                }
                deps.showSnackbar(already)
                // The other-stream picker is offered when the analysis found mixed streams or the
                // server hinted at the other stream's FO.
                val openedOtherStream = _soPackAnalyze.value?.meta?.mixedStreams == true ||
                    hintCode == "match_other_stream_fo"
                // The prompt appears only if some loaded filled order passes the candidate filter.
                // Otherwise only the snackbar shows.
                if (openedOtherStream && _filledOrders.value.isNotEmpty()) {
                    val buyerForFo = resolveSoPackBuyerLabel(payload, _soPackAnalyze.value)
                    val category = soPackCategoryHintFromAnalyze(_soPackAnalyze.value)
                    val streamHint = _soPackAnalyze.value?.meta?.orderStream
                    val filenameHint = payload.getAsJsonObject("meta")?.get("source_filename")?.asString
                    val filtered = foPickCandidates(
                        _filledOrders.value,
                        buyerForFo,
                        category,
                        streamHint,
                        filenameHint,
                    )
                    if (filtered.isNotEmpty()) {
                        _soPackFoPickPrompt.value = com.talterel.nexora20.data.model.SoPackFoPickPrompt(
                            buyerLabel = buyerForFo,
                            candidates = filtered,
                            mixedStreams = true,
                            streamSoCounts = _soPackAnalyze.value?.meta?.streamSoCounts,
                        )
                        deps.showSnackbar(
                            "Pick the other FO stream — Regular or Special Order — for remaining SO lines",
                        )
                    }
                }
                return
            }
            else ->
                BdUiCatalog.SoPackUpload.forCode(errorCode, deps.session!!.helpLanguage.value)
                    ?: deps.parseHttpErrorMessage(errorBody)
                    ?: response.body()?.error?.message
        }
        _soPackError.value = null
        // When neither the catalog, the parsed body nor the response gives a message, the generic
        // text built from the response is used.
        deps.showSnackbar(backendMsg ?: plainHttpError("FO match failed", response))
        // A 409 conflict ends after the snackbar, with no FO picker.
        if (response.code() == 409) return

        // The picker is shown only when filled orders are loaded and no picker is already open, so
        // an open picker is not replaced.
        if (_filledOrders.value.isNotEmpty() && _soPackFoPickPrompt.value == null) {
            // Here the category comes from the raw stored payload, while the other-stream branch
            // uses the current analysis state.
            val typed = soPackRawPayload?.let { soPackGson.fromJson(it, SoPackAnalyzeData::class.java) }
            val category = soPackCategoryHintFromAnalyze(typed)
            val streamHint = _soPackAnalyze.value?.meta?.orderStream
            val filenameHint = payload.getAsJsonObject("meta")?.get("source_filename")?.asString
            val filtered = foPickCandidates(
                _filledOrders.value,
                buyerLabel,
                category,
                streamHint,
                filenameHint,
            )
            if (filtered.isNotEmpty()) {
                _soPackFoPickPrompt.value = com.talterel.nexora20.data.model.SoPackFoPickPrompt(
                    buyerLabel = buyerLabel,
                    candidates = filtered,
                )
            }
        }
    }

    private var soPackPendingMatchFoId: Long? = null
}
