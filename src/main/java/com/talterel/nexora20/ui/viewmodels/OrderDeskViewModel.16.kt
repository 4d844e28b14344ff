package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.google.gson.JsonObject
import com.talterel.nexora20.data.model.FilledOrderSummary
import com.talterel.nexora20.data.model.RemainingBuyerPack
import com.talterel.nexora20.data.model.SoDirectAmSaveRequest
import com.talterel.nexora20.data.model.SoPackAnalyzeData
import com.talterel.nexora20.data.model.SoPackFoMatchRequest
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.CancellationException

class OrderDeskViewModel(
    internal val deps: NexoraViewModelDeps
) {

    private val _soPackAnalyze = MutableStateFlow<SoPackAnalyzeData?>(null)
    private val _filledOrders = MutableStateFlow<List<FilledOrderSummary>>(emptyList())
    private var soPackRawPayload: JsonObject? = null

    // Saves each remaining buyer pack: matched to a filled order when one fits,
    // otherwise as a direct AM save; the outcome is reported in a snackbar.
    private suspend fun saveRemainingBuyerPacks(
        token: String,
        remaining: List<RemainingBuyerPack>,
    ) {
        val typed = _soPackAnalyze.value
        val soCat = soPackCategoryHintFromAnalyze(typed)
        val soStream = typed?.meta?.orderStream
        var soZip = typed?.meta?.sourceFilename
            ?: soPackRawPayload?.getAsJsonObject("meta")?.get("source_filename")?.asString
        val saved = mutableListOf<String>()
        val failed = mutableListOf<String>()
        for (rem in remaining) {
            val lbl = rem.buyerLabel?.trim().orEmpty()
            val pack = rem.soPack ?: continue
            // Packs without a label or "line_detail" are skipped silently and appear in neither
            // list.
            if (lbl.isEmpty() || !pack.has("line_detail")) continue
            // The first comma-separated part is used for messages, e.g. "Acme, Delhi" gives
            // "Acme". A blank first part, as in ", Delhi", falls back to the full label.
            val shortLbl = lbl.split(",").firstOrNull()?.trim()?.ifBlank { lbl } ?: lbl
            try {
                val link = suggestFilledOrderForBuyer(_filledOrders.value, lbl, soCat, soStream, soZip)
                val linkId = link?.id
                if (linkId != null) {
                    val fo = deps.repository.matchSoPackFilledOrder(
                        token,
                        SoPackFoMatchRequest(
                            fillOrderId = linkId,
                            soPack = pack,
                            buyerLabel = lbl,
                            soFilename = soZip,
                            duplicateStrategy = "replace",
                        ),
                    )
                    // Success needs both an HTTP success and success == true in the body.
                    val ok = fo.isSuccessful && fo.body()?.success == true
                    if (ok) saved.add("$shortLbl (FO)")
                    else {
                        val err = fo.errorBody()?.string().orEmpty()
                        // Any error body mentioning "already" counts as saved, since the SO is
                        // already in the system; only other errors count as failed.
                        if (err.contains("so_already_in_system", ignoreCase = true) ||
                            err.contains("already", ignoreCase = true)
                        ) {
                            saved.add("$shortLbl (already)")
                        } else failed.add(shortLbl)
                    }
                } else {
                    // The pack's own meta filename takes precedence over the analysis-level name
                    // for direct saves.
                    val metaName = (pack.getAsJsonObject("meta")?.get("source_filename")?.asString) ?: soZip
                    val saveRes = deps.apiWithWakeRetry {
                        deps.repository.saveSoDirectAmMatch(
                            token,
                            SoDirectAmSaveRequest(
                                soPack = pack,
                                buyerLabel = lbl,
                                soFilename = metaName,
                                orderCategoryHint = soCat,
                                buyerName = lbl,
                                skipDuplicateSo = true,
                            ),
                        )
                    }
                    if (saveRes.isSuccessful && saveRes.body()?.success == true) {
                        saved.add("$shortLbl (AM)")
                    } else failed.add(shortLbl)
                }
            } catch (e: CancellationException) {
                // Rethrown before the generic catch so that cancelling the coroutine stops the
                // loop instead of being recorded as a failed buyer.
                throw e
            } catch (e: Exception) {
                Log.e("OrderDesk", "saveRemainingBuyerPacks $lbl", e)
                failed.add(shortLbl)
            }
        }
        when {
            // With nothing saved and nothing failed, for example an empty list or all packs
            // skipped, no snackbar is shown.
            saved.isNotEmpty() && failed.isEmpty() ->
                deps.showSnackbar("Also saved other buyers: ${saved.joinToString(", ")}")
            saved.isNotEmpty() ->
                deps.showSnackbar(
                    "Also saved ${saved.joinToString(", ")}" +
                        if (failed.isNotEmpty()) " · failed: ${failed.joinToString(", ")}" else "",
                )
            failed.isNotEmpty() ->
                deps.showSnackbar("Could not auto-save: ${failed.joinToString(", ")} — upload separately")
        }
    }

}
