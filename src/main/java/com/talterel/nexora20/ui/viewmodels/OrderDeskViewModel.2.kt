package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.ConfirmFoQtyColumnRequest
import com.talterel.nexora20.data.model.FoUploadPrompt
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Each confirm call records one answer, clears the prompt and resumes the filled-order upload.
 */
class OrderDeskViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    private val _isFoUploading = MutableStateFlow(false)
    private val _foUploadError = MutableStateFlow<String?>(null)
    private val _foUploadPrompt = MutableStateFlow<FoUploadPrompt?>(null)

    private var foUploadDistributorId: Long? = null
    private var foUploadCategory: String? = null
    private var foUploadSeason: String? = null
    private var foUploadUseLastSeason: Boolean = false
    private var foUploadConfirmCommit: Boolean = false
    private var foUploadConfirmReplace: Boolean = false
    private var foUploadConfirmMerge: Boolean = false

    // ── Filled-Order upload ────────

    fun confirmFoDistributorSuggested() {
        // A suggestion is used only when the open prompt is ConfirmDistributor with a suggested
        // id. Otherwise the user is sent to the manual picker.
        val id = (_foUploadPrompt.value as? FoUploadPrompt.ConfirmDistributor)?.suggested?.id
        if (id == null) {
            _foUploadPrompt.value = FoUploadPrompt.PickDistributorManual("No suggestion — pick distributor manually.")
            return
        }
        foUploadDistributorId = id
        _foUploadPrompt.value = null
        continueFilledOrderUpload()
    }

    fun rejectFoDistributorSuggested() {
        // Distributors are fetched only when the list is empty, so the manual picker has entries
        // to show.
        if (deps.bd!!.distributors.value.isEmpty()) {
            deps.bd!!.fetchDistributors()
        }
        _foUploadPrompt.value = FoUploadPrompt.PickDistributorManual("Select the correct distributor, then continue.")
    }

    fun confirmFoDistributorManual(distributorId: Long) {
        foUploadDistributorId = distributorId
        _foUploadPrompt.value = null
        continueFilledOrderUpload()
    }

    fun confirmFoQtyColumn(columnLabel: String) {
        val prompt = _foUploadPrompt.value as? FoUploadPrompt.PickQtyColumn
        val distId = foUploadDistributorId
        // The category carried by the current PickQtyColumn prompt wins over the stored one. A
        // blank result aborts the session before any request is made.
        val cat = (prompt?.category ?: foUploadCategory)?.trim().orEmpty()
        if (distId == null || cat.isEmpty() || columnLabel.isBlank()) {
            _foUploadError.value = "Could not confirm quantity column"
            clearFoUploadSession(keepError = true)
            return
        }
        deps.scope.launch {
            try {
                // With no access token, the session is cleared with an error and nothing is sent.
                val token = deps.tokenManager.accessToken.first() ?: run {
                    _foUploadError.value = "Not logged in"
                    clearFoUploadSession(keepError = true); return@launch
                }
                _isFoUploading.value = true
                deps.repository.confirmFilledOrderQtyColumn(
                    token,
                    ConfirmFoQtyColumnRequest(distId, cat, columnLabel),
                )
                // The category is stored only after the server accepts the column choice, so a
                // failed call leaves no partial state.
                foUploadCategory = cat
                _foUploadPrompt.value = null
                continueFilledOrderUpload()
            } catch (e: Exception) {
                _foUploadError.value = e.message ?: "Failed to save qty column preference"
                clearFoUploadSession(keepError = true)
                Log.e("OrderDesk", "confirmFoQtyColumn", e)
            }
        }
    }

    fun confirmFoSeason(season: String?, useLastSeason: Boolean) {
        val s = season?.trim().orEmpty()
        if (!useLastSeason && s.isEmpty()) {
            deps.showSnackbar("Enter a season (e.g. AW26)")
            return
        }
        foUploadUseLastSeason = useLastSeason
        // Choosing last season stores a null season, so a typed value is ignored.
        foUploadSeason = if (useLastSeason) null else s
        _foUploadPrompt.value = null
        continueFilledOrderUpload()
    }

    fun confirmFoSave(replaceExisting: Boolean = false, mergeExisting: Boolean = false) {
        foUploadConfirmCommit = true
        foUploadConfirmReplace = replaceExisting
        // Replace takes precedence, so merge is set only when replace is not also requested.
        foUploadConfirmMerge = mergeExisting && !replaceExisting
        _foUploadPrompt.value = null
        continueFilledOrderUpload()
    }

    fun confirmFoMerge() {
        foUploadConfirmCommit = true
        foUploadConfirmReplace = false
        foUploadConfirmMerge = true
        _foUploadPrompt.value = null
        continueFilledOrderUpload()
    }

    fun confirmFoReplace() {
        foUploadConfirmCommit = true
        foUploadConfirmReplace = true
        foUploadConfirmMerge = false
        _foUploadPrompt.value = null
        continueFilledOrderUpload()
    }

}
