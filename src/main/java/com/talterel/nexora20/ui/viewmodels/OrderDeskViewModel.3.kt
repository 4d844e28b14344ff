package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.google.gson.Gson
import com.talterel.nexora20.data.model.FilledOrderUploadResponse
import com.talterel.nexora20.data.model.FoUploadPrompt
import com.talterel.nexora20.data.model.OrderMatchRunDetail
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// The filled-order upload flow: it checks the picked file, sends it with the
// form fields, and handles the server's reply, including confirmation prompts
// and the final status messages.
class OrderDeskViewModel(internal val deps: NexoraViewModelDeps) {

    private val _isFoUploading = MutableStateFlow(false)
    private val _foUploadError = MutableStateFlow<String?>(null)
    private val _foUploadPrompt = MutableStateFlow<FoUploadPrompt?>(null)
    private val _orderMatchDetail = MutableStateFlow<OrderMatchRunDetail?>(null)

    /**
     * The file stays in memory so each confirmation round can resend it without picking it again.
     */
    private var foUploadBytes: ByteArray? = null
    private var foUploadFilename: String? = null

    /** Multipart fields for the filled-order upload (optional keys omitted when unset). */
    private var foUploadDistributorId: Long? = null
    private var foUploadCategory: String? = null
    private var foUploadSeason: String? = null
    private var foUploadUseLastSeason: Boolean = false
    private var foUploadConfirmCommit: Boolean = false
    private var foUploadConfirmReplace: Boolean = false
    private var foUploadConfirmMerge: Boolean = false

    /** Uploads the picked filled-order file with the current session fields and handles the reply. */
    fun continueFilledOrderUpload() {
        val b = foUploadBytes
        val fn = foUploadFilename
        // A blank filename counts as no file, even when bytes are present.
        if (b == null || fn.isNullOrBlank()) {
            _foUploadError.value = "No file selected"
            // Failures before the request report through _foUploadError and keep it; failures
            // after the request use a snackbar with keepError = false.
            clearFoUploadSession(keepError = true)
            return
        }
        deps.scope.launch {
            _isFoUploading.value = true
            // This clears any error left from an earlier attempt before the new request starts.
            _foUploadError.value = null
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    _foUploadError.value = "Not logged in"
                    clearFoUploadSession(keepError = true)
                    return@launch
                }
                // Only a ".xls" name gets the legacy Excel type; every other name is sent as an
                // .xlsx spreadsheet.
                val mime = if (fn.endsWith(".xls", ignoreCase = true)) {
                    "application/vnd.ms-excel".toMediaTypeOrNull()
                } else {
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".toMediaTypeOrNull()
                }
                val reqBody = b.toRequestBody(mime)
                val part = MultipartBody.Part.createFormData("file", fn, reqBody)
                val plain = mutableMapOf<String, RequestBody>()
                // Optional fields are omitted when unset or blank. Flags are sent only when true,
                // as the text "true".
                foUploadDistributorId?.let { plain["distributor_id"] = foPlainPart(it.toString()) }
                foUploadCategory?.let { if (it.isNotBlank()) plain["category"] = foPlainPart(it) }
                foUploadSeason?.let { if (it.isNotBlank()) plain["season"] = foPlainPart(it) }
                if (foUploadUseLastSeason) plain["use_last_season"] = foPlainPart("true")
                if (foUploadConfirmCommit) plain["confirm_commit"] = foPlainPart("true")
                if (foUploadConfirmReplace) plain["confirm_replace"] = foPlainPart("true")
                if (foUploadConfirmMerge) plain["confirm_merge"] = foPlainPart("true")

                val response = deps.apiWithWakeRetry {
                    deps.api.uploadFilledOrder(token, part, plain)
                }

                if (!response.isSuccessful) {
                    // The body is cut to 300 characters, which can break the JSON; the parse then
                    // yields null and the raw text is shown instead.
                    val errBody = response.errorBody()?.string()?.take(300)
                    val parsed = runCatching { Gson().fromJson(errBody, FilledOrderUploadResponse::class.java) }.getOrNull()
                    // Message precedence: parsed error, parsed message, non-blank raw body, then a
                    // generic HTTP message.
                    val msg = parsed?.error ?: parsed?.message ?: errBody?.takeIf { it.isNotBlank() }
                        ?: plainHttpError("Upload failed", response)
                    deps.showSnackbar(msg)
                    clearFoUploadSession(keepError = false)
                    return@launch
                }

                val body = response.body() ?: run {
                    deps.showSnackbar("Empty upload response")
                    clearFoUploadSession(keepError = false)
                    return@launch
                }

                // An error with no status is a failure; an error that comes with a status falls
                // through to the status handling.
                if (!body.error.isNullOrBlank() && body.status.isNullOrBlank()) {
                    deps.showSnackbar(body.error)
                    clearFoUploadSession(keepError = false)
                    return@launch
                }

                // Keep the values the server resolved for the next round of the upload.
                body.category?.takeIf { it.isNotBlank() }?.let { foUploadCategory = it }
                body.distributorId?.let { foUploadDistributorId = it }
                body.season?.takeIf { it.isNotBlank() }?.let { foUploadSeason = it }

                when (body.status) {
                    "success" -> {
                        val fo = body.filledOrder
                        // If both flags are true, the merge wording wins over the replace wording.
                        val mergeSuffix = when {
                            body.mergedIntoExisting == true -> " (added to existing FO)"
                            body.replacedExisting == true -> " (replaced previous)"
                            else -> ""
                        }
                        val matchSuffix = when {
                            body.matchRestored == true -> " · SO match restored"
                            else -> {
                                // A nonzero restored count without matchRestored == true gives no
                                // suffix at all, not a "not restored" note.
                                val rcount = body.matchRestoredCount ?: 0
                                if (rcount != 0) {
                                    ""
                                } else {
                                    // Only the first candidate run with wouldMatch == false
                                    // supplies the skip reason.
                                    val skip = body.matchRestoreDiag?.candidateRuns
                                        ?.firstOrNull { it.wouldMatch == false }
                                        ?.skipReason
                                    when {
                                        !body.matchRestoreError.isNullOrBlank() ->
                                            " · SO match not restored: ${body.matchRestoreError.take(80)}"
                                        !skip.isNullOrBlank() ->
                                            " · SO match not restored: $skip"
                                        (body.matchRestoreDiag?.detachedRunCount ?: 0) > 0 ->
                                            " · SO still unmatched (see Sales Orders)"
                                        else -> ""
                                    }
                                }
                            }
                        }
                        // For example, 12 of 15 matched lines after a merge reads "FO saved: 12/15
                        // lines matched (added to existing FO) · SO match restored". A missing
                        // filledOrder shows 0/0.
                        deps.showSnackbar(
                            "FO saved: ${fo?.matchedLines ?: 0}/${fo?.totalLines ?: 0} lines matched" +
                                mergeSuffix + matchSuffix,
                        )
                        clearFoUploadSession()
                        fetchFilledOrders()
                        fetchOrderMatchRuns()
                        // An open match detail is reopened so it shows data from after the upload.
                        _orderMatchDetail.value?.id?.let { openOrderMatchDetail(it) }
                        refreshMyDayFoSeasonQuiet()
                        return@launch
                    }
                    "duplicate_order_confirmation_required" -> {
                        // Prompt branches leave the session intact, so a later
                        // continueFilledOrderUpload sends the same bytes and fields again.
                        _isFoUploading.value = false
                        _foUploadPrompt.value = FoUploadPrompt.ConfirmReplace(
                            body.message,
                            body.category ?: foUploadCategory,
                            body.season ?: foUploadSeason,
                        )
                        return@launch
                    }
                    "qty_column_confirmation_required" -> {
                        _isFoUploading.value = false
                        _foUploadPrompt.value = FoUploadPrompt.PickQtyColumn(
                            body.candidates ?: emptyList(),
                            body.category ?: foUploadCategory,
                            body.guidance,
                            body.message,
                        )
                        return@launch
                    }
                    "distributor_confirmation_required" -> {
                        _isFoUploading.value = false
                        _foUploadPrompt.value = FoUploadPrompt.ConfirmDistributor(
                            body.suggestedDistributor,
                            body.filenameHint,
                            body.message,
                        )
                        return@launch
                    }
                    "season_confirmation_required" -> {
                        _isFoUploading.value = false
                        _foUploadPrompt.value = FoUploadPrompt.ConfirmSeason(
                            body.lastSeason,
                            body.category ?: foUploadCategory,
                            body.message,
                        )
                        return@launch
                    }
                    "confirmation_required" -> {
                        _isFoUploading.value = false
                        _foUploadPrompt.value = FoUploadPrompt.ConfirmSave(body)
                        return@launch
                    }
                    else -> {
                        // An unknown status shows the server's error or message, and names the
                        // status only when both are missing.
                        deps.showSnackbar(body.error ?: body.message ?: "Unexpected upload status: ${body.status}")
                        clearFoUploadSession(keepError = false)
                        return@launch
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Network error during FO upload")
                clearFoUploadSession(keepError = false)
                Log.e("OrderDesk", "continueFilledOrderUpload", e)
            } finally {
                // The flag is cleared when a prompt is waiting or the session's bytes are gone;
                // with no prompt and bytes still held, it is left as it is.
                if (_foUploadPrompt.value == null && foUploadBytes == null) {
                    _isFoUploading.value = false
                } else if (_foUploadPrompt.value != null) {
                    _isFoUploading.value = false
                }
            }
        }
    }
}
