package com.talterel.nexora20.ui.viewmodels

import com.google.gson.JsonObject
import com.talterel.nexora20.data.model.NoSheetMissingArticle
import com.talterel.nexora20.data.model.NoSheetPrompt
import com.talterel.nexora20.data.model.SoReplaceConfirmPrompt
import com.talterel.nexora20.data.model.SoSplitOrAdditionalPrompt
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class OrderDeskViewModel internal constructor(
    internal val deps: NexoraViewModelDeps,
    private val _isSoPackUploading: MutableStateFlow<Boolean>,
    private val _soReplaceConfirmPrompt: MutableStateFlow<SoReplaceConfirmPrompt?>,
    private val _soSplitOrAdditionalPrompt: MutableStateFlow<SoSplitOrAdditionalPrompt?>,
    private val _noSheetPrompt: MutableStateFlow<NoSheetPrompt?>
) {
    /**
     * Held for the replace/additional confirmations. Without it they return silently.
     */
    private var soPackRawPayload: JsonObject? = null
    private var soPackPendingMatchFoId: Long? = null

    fun openNoSheetFirstRun() {
        val prompt = _noSheetPrompt.value ?: return
        val res = prompt.result ?: return
        val firstRunId = res.savedRuns
            ?.firstOrNull()
            ?.runId
            ?: return
        _noSheetPrompt.value = null
        openOrderMatchDetail(firstRunId)
    }

    fun recheckNoSheet() {
        val prompt = _noSheetPrompt.value ?: return
        val current = prompt.result ?: return
        val runIds = current.savedRuns
            ?.mapNotNull { it.runId }
            ?: emptyList()
        // With no saved runs there is nothing to recheck and no snackbar is shown.
        if (runIds.isEmpty()) return

        // Runs are rechecked one at a time. Any failure aborts the whole loop, so the prompt keeps
        // its old list and only the error snackbar shows.
        deps.scope.launch {
            val token = deps.tokenManager.accessToken.first() ?: return@launch
            // Collects the articles still missing from the Article Master across all saved runs
            val merged = mutableListOf<NoSheetMissingArticle>()
            try {
                for (runId in runIds) {
                    val resp = deps.apiWithWakeRetry {
                        deps.apiService.recheckRun(token, runId)
                    }
                    // A null body or a missing field counts as no missing articles for that run.
                    merged.addAll(resp.body()?.data?.notInArticleMaster ?: emptyList())
                }
                // Re-read after the network calls. If the prompt was dismissed meanwhile it stays
                // null and is not reopened.
                val curNow = _noSheetPrompt.value
                _noSheetPrompt.value = curNow?.copy(
                    result = current.copy(notInArticleMaster = merged)
                )
                deps.showSnackbar(
                    if (merged.isEmpty()) "All items found in Article Master"
                    else "${merged.size} article(s) still not in Article Master"
                )
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not reported as a failed check.
                throw e
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Check failed")
            }
        }
    }

    fun dismissSoReplaceConfirm() {
        _soReplaceConfirmPrompt.value = null
        soPackPendingMatchFoId = null
    }

    fun confirmSoReplace() {
        // The pending id takes precedence. The prompt's own filledOrderId is the fallback.
        val foId = soPackPendingMatchFoId ?: _soReplaceConfirmPrompt.value?.filledOrderId ?: return
        // The dialog is cleared before the upload starts, so it closes even if the payload or
        // token is missing.
        _soReplaceConfirmPrompt.value = null
        deps.scope.launch {
            val payload = soPackRawPayload ?: return@launch
            val token = deps.tokenManager.accessToken.first() ?: return@launch
            _isSoPackUploading.value = true
            try {
                val buyerLabel = soPackBuyerLabel(payload)
                runSoPackFoMatch(token, foId, payload, buyerLabel, "replace")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Replace failed")
            } finally {
                _isSoPackUploading.value = false
            }
        }
    }

    fun dismissSoSplitOrAdditional() {
        _soSplitOrAdditionalPrompt.value = null
        soPackPendingMatchFoId = null
    }

    fun confirmSoAdditional() {
        val foId =
            soPackPendingMatchFoId ?: _soSplitOrAdditionalPrompt.value?.filledOrderId ?: return
        _soSplitOrAdditionalPrompt.value = null
        deps.scope.launch {
            val payload = soPackRawPayload ?: return@launch
            val token = deps.tokenManager.accessToken.first() ?: return@launch
            _isSoPackUploading.value = true
            try {
                val buyerLabel = soPackBuyerLabel(payload)
                runSoPackFoMatch(token, foId, payload, buyerLabel, "additional")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Additional SO failed")
            } finally {
                _isSoPackUploading.value = false
            }
        }
    }

}
