package com.talterel.nexora20.ui.viewmodels

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talterel.nexora20.data.model.AutoMatchLogEntry
import com.talterel.nexora20.data.model.FilledOrderDetailResponse
import com.talterel.nexora20.data.model.FilledOrderSummary
import com.talterel.nexora20.data.model.FoUploadPrompt
import com.talterel.nexora20.data.model.NoSheetPrompt
import com.talterel.nexora20.data.model.OrderLifecycleListItem
import com.talterel.nexora20.data.model.OrderMatchMultiSoConflict
import com.talterel.nexora20.data.model.OrderMatchRunDetail
import com.talterel.nexora20.data.model.OrderMatchRunSummary
import com.talterel.nexora20.data.model.PaymentCollectionResponse
import com.talterel.nexora20.data.model.SoDirectAmConfirmPrompt
import com.talterel.nexora20.data.model.SoPackAnalyzeData
import com.talterel.nexora20.data.model.SoPackFoPickPrompt
import com.talterel.nexora20.data.model.SoReplaceConfirmPrompt
import com.talterel.nexora20.data.model.SoSplitOrAdditionalPrompt
import com.talterel.nexora20.ui.screens.PendingSoDistributorBucket
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import android.util.Log
import com.talterel.nexora20.data.model.ConfirmFoQtyColumnRequest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import com.talterel.nexora20.data.model.FilledOrderUploadResponse
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.util.concurrent.CancellationException
import okhttp3.MultipartBody
import android.content.Context
import com.talterel.nexora20.data.model.StorageIndexedFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.talterel.nexora20.data.repository.AuthRepository
import com.talterel.nexora20.ui.i18n.BdUiCatalog
import com.talterel.nexora20.ui.screens.orderDeskCategoryOnly
import com.talterel.nexora20.util.SoPackUploadPrep
import com.google.gson.JsonParser
import com.talterel.nexora20.data.model.NoSheetPackRequest
import com.talterel.nexora20.data.model.NoSheetMissingArticle
import com.google.gson.reflect.TypeToken
import java.util.Locale
import com.talterel.nexora20.data.model.SoReplaceCompare
import com.talterel.nexora20.data.model.SoPackFoMatchRequest
import com.talterel.nexora20.data.model.SoParentCandidate
import com.talterel.nexora20.data.model.RemainingBuyerPack
import com.talterel.nexora20.data.model.SoDirectAmSaveRequest
import com.talterel.nexora20.ui.screens.resolveSoPackCategoryHint
import com.talterel.nexora20.util.isServerWakeHttpCode
import com.talterel.nexora20.data.model.BulkDeleteData
import com.talterel.nexora20.data.model.PendingSoResponse
import com.talterel.nexora20.ui.screens.buildPendingSoDistributorBuckets
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import retrofit2.Response


/**
 * Order desk / FO / SO / pending-SO / order-lifecycle state and flows.
 *
 * Each confirm call records one answer, clears the prompt and resumes the filled-order upload.
 */
class OrderDeskViewModel(internal val deps: NexoraViewModelDeps) {
    // ── SO Pack Consolidate ──────────────────────────────────────────────────────
    internal val _soPackAnalyze = MutableStateFlow<SoPackAnalyzeData?>(null)
    /**
     * Each public StateFlow is a read-only view for the UI, while the matching internal
     * MutableStateFlow is the one that gets written.
     */
    val soPackAnalyze: StateFlow<SoPackAnalyzeData?> = _soPackAnalyze
    // Busy overlay state shown while an SO pack is uploaded or saved.
    internal val _isSoPackUploading = MutableStateFlow(false)
    val isSoPackUploading: StateFlow<Boolean> = _isSoPackUploading
    internal val _soPackError = MutableStateFlow<String?>(null)
    val soPackError: StateFlow<String?> = _soPackError
    /**
     * The busy eyebrow, title and tip start with these defaults until the setters below replace
     * them.
     */
    internal val _soPackBusyTitle = MutableStateFlow("Analyzing SO pack")
    val soPackBusyTitle: StateFlow<String> = _soPackBusyTitle
    internal val _soPackBusyTip = MutableStateFlow("Starting analysis…")
    val soPackBusyTip: StateFlow<String> = _soPackBusyTip
    internal val _soPackBusyEyebrow = MutableStateFlow("SO Pack Consolidate")
    val soPackBusyEyebrow: StateFlow<String> = _soPackBusyEyebrow
    internal val _soPackFoPickPrompt = MutableStateFlow<SoPackFoPickPrompt?>(null)
    val soPackFoPickPrompt: StateFlow<SoPackFoPickPrompt?> = _soPackFoPickPrompt
    internal val _soReplaceConfirmPrompt = MutableStateFlow<SoReplaceConfirmPrompt?>(null)
    internal val _soSplitOrAdditionalPrompt = MutableStateFlow<SoSplitOrAdditionalPrompt?>(null)
    val soReplaceConfirmPrompt: StateFlow<SoReplaceConfirmPrompt?> = _soReplaceConfirmPrompt
    val soSplitOrAdditionalPrompt: StateFlow<SoSplitOrAdditionalPrompt?> = _soSplitOrAdditionalPrompt
    internal val _soDirectAmPrompt = MutableStateFlow<SoDirectAmConfirmPrompt?>(null)
    val soDirectAmPrompt: StateFlow<SoDirectAmConfirmPrompt?> = _soDirectAmPrompt
    /** The open no-sheet prompt with its unread PDFs, or null when it is closed. */
    internal val _noSheetPrompt = MutableStateFlow<NoSheetPrompt?>(null)
    val noSheetPrompt: StateFlow<NoSheetPrompt?> = _noSheetPrompt

    // ── FILLED ORDER DETAIL ──────────────────────────────────────────────────────
    internal val _isFilledOrdersLoading = MutableStateFlow(false)
    val isFilledOrdersLoading: StateFlow<Boolean> = _isFilledOrdersLoading
    internal val _filledOrderDetail = MutableStateFlow<FilledOrderDetailResponse?>(null)
    val filledOrderDetail: StateFlow<FilledOrderDetailResponse?> = _filledOrderDetail
    // Loading / error state for the filled order detail.
    internal val _isFilledOrderDetailLoading = MutableStateFlow(false)
    val isFilledOrderDetailLoading: StateFlow<Boolean> = _isFilledOrderDetailLoading
    internal val _filledOrderDetailError = MutableStateFlow<String?>(null)
    val filledOrderDetailError: StateFlow<String?> = _filledOrderDetailError
    /**
     * Starts empty, so an empty list is also what shows before the first load.
     */
    internal val _orderLifecycleList = MutableStateFlow<List<OrderLifecycleListItem>>(emptyList())
    val orderLifecycleList: StateFlow<List<OrderLifecycleListItem>> = _orderLifecycleList
    internal val _isOrderLifecycleLoading = MutableStateFlow(false)
    val isOrderLifecycleLoading: StateFlow<Boolean> = _isOrderLifecycleLoading
    internal val _orderLifecycleError = MutableStateFlow<String?>(null)
    val orderLifecycleError: StateFlow<String?> = _orderLifecycleError
    /** Auto-match log entries that need attention. */
    internal val _autoMatchNeedsAttention = MutableStateFlow<List<AutoMatchLogEntry>>(emptyList())
    val autoMatchNeedsAttention: StateFlow<List<AutoMatchLogEntry>> = _autoMatchNeedsAttention
    internal val _isOrderPdfLoading = MutableStateFlow(false)
    val isOrderPdfLoading: StateFlow<Boolean> = _isOrderPdfLoading

    /**
     * Only toggles the uploading flag. The busy eyebrow, title and tip keep their last values, so
     * callers set those separately.
     */
    internal fun setSoPackBusy(uploading: Boolean) {
        _isSoPackUploading.value = uploading
    }

    internal fun setSoPackBusyEyebrow(value: String) {
        _soPackBusyEyebrow.value = value
    }

    internal fun setSoPackBusyTitle(value: String) {
        _soPackBusyTitle.value = value
    }

    internal fun setSoPackBusyTip(value: String) {
        _soPackBusyTip.value = value
    }

    // ── FILLED ORDERS ────────────────────────────────────────────────────────────
    internal val _filledOrders = MutableStateFlow<List<FilledOrderSummary>>(emptyList())
    val filledOrders: StateFlow<List<FilledOrderSummary>> = _filledOrders
    internal val _filledOrdersError = MutableStateFlow<String?>(null)
    val filledOrdersError: StateFlow<String?> = _filledOrdersError
    internal val _isFoUploading = MutableStateFlow(false)
    val isFoUploading: StateFlow<Boolean> = _isFoUploading
    internal val _foUploadError = MutableStateFlow<String?>(null)
    val foUploadError: StateFlow<String?> = _foUploadError
    internal val _foUploadPrompt = MutableStateFlow<FoUploadPrompt?>(null)
    val foUploadPrompt: StateFlow<FoUploadPrompt?> = _foUploadPrompt

    // Pending FO upload session state
    /**
     * The file stays in memory so each confirmation round can resend it without picking it again.
     */
    private var foUploadBytes: ByteArray? = null
    /**
     * The upload session holds the raw file bytes until the session is cleared or replaced.
     */
    private var foUploadFilename: String? = null
    /** Multipart fields for the filled-order upload (optional keys omitted when unset). */
    private var foUploadDistributorId: Long? = null
    private var foUploadCategory: String? = null
    private var foUploadSeason: String? = null
    private var foUploadUseLastSeason: Boolean = false
    /**
     * These confirmation flags start false and go back to false on every new upload and on every
     * session clear.
     */
    private var foUploadConfirmCommit: Boolean = false
    private var foUploadConfirmReplace: Boolean = false
    private var foUploadConfirmMerge: Boolean = false

    /** Plain-text multipart form part. */
    fun foPlainPart(value: String): RequestBody = value.toRequestBody("text/plain".toMediaTypeOrNull())

    /**
     * Drops every pending FO upload field, closes any open prompt and clears the uploading flag.
     * Pass keepError = true to tear the session down after a failure while leaving the error
     * message visible.
     */
    fun clearFoUploadSession(keepError: Boolean = false) {
        foUploadBytes = null
        foUploadFilename = null
        foUploadDistributorId = null
        foUploadCategory = null
        foUploadSeason = null
        foUploadUseLastSeason = false
        foUploadConfirmCommit = false
        foUploadConfirmReplace = false
        foUploadConfirmMerge = false
        _foUploadPrompt.value = null
        _isFoUploading.value = false
        if (!keepError) {
            _foUploadError.value = null
        }
    }

    fun clearFoUploadError() {
        _foUploadError.value = null
    }

    /**
     * Also clears the upload error, because keepError takes its default of false, and then tells
     * the user with a snackbar.
     */
    fun cancelFoUpload() {
        clearFoUploadSession()
        deps.showSnackbar("FO upload cancelled")
    }

    /**
     * Starts a fresh FO upload and replaces any earlier session. Every confirmation flag is reset
     * to false so commit, replace or merge answers from a previous file never carry over to this
     * one. A blank filename becomes "filled_order.xlsx". The error and prompt are cleared before
     * continueFilledOrderUpload runs so a stale message is not shown against the new file.
     */
    fun startFilledOrderUpload(bytes: ByteArray, filename: String) {
        foUploadBytes = bytes
        foUploadFilename = filename.ifBlank { "filled_order.xlsx" }
        foUploadDistributorId = null
        foUploadCategory = null
        foUploadSeason = null
        foUploadUseLastSeason = false
        foUploadConfirmCommit = false
        foUploadConfirmReplace = false
        foUploadConfirmMerge = false
        _foUploadError.value = null
        _foUploadPrompt.value = null
        continueFilledOrderUpload()
    }

    // ── ORDER MATCH ──────────────────────────────────────────────────────────────
    internal val _orderMatchRuns = MutableStateFlow<List<OrderMatchRunSummary>>(emptyList())
    val orderMatchRuns: StateFlow<List<OrderMatchRunSummary>> = _orderMatchRuns
    internal val _isOrderMatchLoading = MutableStateFlow(false)
    val isOrderMatchLoading: StateFlow<Boolean> = _isOrderMatchLoading
    internal val _orderMatchError = MutableStateFlow<String?>(null)
    val orderMatchError: StateFlow<String?> = _orderMatchError
    internal val _orderMatchDetail = MutableStateFlow<OrderMatchRunDetail?>(null)
    val orderMatchDetail: StateFlow<OrderMatchRunDetail?> = _orderMatchDetail
    internal val _isOrderMatchDetailLoading = MutableStateFlow(false)
    val isOrderMatchDetailLoading: StateFlow<Boolean> = _isOrderMatchDetailLoading
    internal val _orderMatchDetailError = MutableStateFlow<String?>(null)
    val orderMatchDetailError: StateFlow<String?> = _orderMatchDetailError

    internal val _orderMatchMultiSoConflict = MutableStateFlow<OrderMatchMultiSoConflict?>(null)
    val orderMatchMultiSoConflict: StateFlow<OrderMatchMultiSoConflict?> = _orderMatchMultiSoConflict
    /**
     * Null means no SO is in focus.
     */
    internal val _orderMatchFocusSo = MutableStateFlow<String?>(null)
    val orderMatchFocusSo: StateFlow<String?> = _orderMatchFocusSo

    // ── PENDING SO ──────────────────────────────────────────────────────────────
    internal val _pendingSoBuckets = MutableStateFlow<List<PendingSoDistributorBucket>>(emptyList())
    internal val pendingSoBuckets: StateFlow<List<PendingSoDistributorBucket>> = _pendingSoBuckets
    internal val _isPendingSoLoading = MutableStateFlow(false)
    val isPendingSoLoading: StateFlow<Boolean> = _isPendingSoLoading
    internal val _pendingSoError = MutableStateFlow<String?>(null)
    val pendingSoError: StateFlow<String?> = _pendingSoError
    internal val _paymentCollection = MutableStateFlow<PaymentCollectionResponse?>(null)
    val paymentCollection: StateFlow<PaymentCollectionResponse?> = _paymentCollection
    internal val _isPaymentCollectionLoading = MutableStateFlow(false)
    val isPaymentCollectionLoading: StateFlow<Boolean> = _isPaymentCollectionLoading
    internal val _paymentCollectionError = MutableStateFlow<String?>(null)
    val paymentCollectionError: StateFlow<String?> = _paymentCollectionError
    /**
     * Add and delete share this flag, so whichever call finishes first clears it while the other
     * may still be running.
     */
    internal val _isPaymentCollectionSaving = MutableStateFlow(false)
    val isPaymentCollectionSaving: StateFlow<Boolean> = _isPaymentCollectionSaving

    /**
     * Null means no order PDF is waiting to be shown.
     */
    internal val _pendingOrderPdf = MutableStateFlow<File?>(null)
    val pendingOrderPdf: StateFlow<File?> = _pendingOrderPdf
    /**
     * Label shown with the pending PDF, "Document" until one is set.
     */
    internal val _pendingOrderPdfTitle = MutableStateFlow("Document")
    val pendingOrderPdfTitle: StateFlow<String> = _pendingOrderPdfTitle
    // Delete operations (Order Desk)
    internal val _isOrderDeskDeleting = MutableStateFlow(false)
    val isOrderDeskDeleting: StateFlow<Boolean> = _isOrderDeskDeleting

    /**
     * A single Gson instance is kept here and reused for SO pack JSON.
     */
    private val soPackGson = Gson()
    /**
     * Null until an SO pack flow records an FO id. It is separate from the FO upload session
     * fields, which clearFoUploadSession does not touch.
     */
    private var soPackPendingMatchFoId: Long? = null
    /**
     * Stays null until a SO Pack has been analyzed; both match paths need it.
     */
    private var soPackRawPayload: JsonObject? = null
    private var pendingSoJob: Job? = null
    private var pendingSoLoadedForSignature: String? = null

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

    // The filled-order upload flow: it checks the picked file, sends it with the
    // form fields, and handles the server's reply, including confirmation prompts
    // and the final status messages.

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
                    requestFilledOrderUpload(token, part, LinkedHashMap(plain))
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

    fun refreshMyDayFoSeasonQuiet() {
        deps.scope.launch {
            try {
                // Without an access token the refresh ends quietly and no request is sent.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val so = deps.apiWithWakeRetry { fetchSeasonOverview(token) }
                if (so.isSuccessful) {
                    // A successful response with no body passes an empty list, so the seasons
                    // shown for My Day are cleared rather than left unchanged.
                    deps.bd!!.updateMyDaySeasons(so.body()?.seasons ?: emptyList())
                }
            } catch (e: Exception) {
                // Quiet refresh: failures are ignored.
            }
        }
    }

    fun openOrderPdf(kind: String) {
        // Without loaded order detail or a tracking id this does nothing, and the loading flag is
        // never set.
        val ol = deps.hop!!.orderDetail.value ?: return
        val tid = ol.trackingId ?: return
        openLifecyclePdf(tid, kind)
    }

    fun openLifecyclePdf(
        trackingId: Long,
        kind: String,
        title: String? = null,
    ) {
        deps.scope.launch {
            _isOrderPdfLoading.value = true
            try {
                // With no title given, a kind of "ci" in any letter case gets "Commercial
                // Invoice", and every other kind gets "Sales Order".
                openOrderPdfForTracking(
                    trackingId,
                    kind,
                    title ?: if (kind.equals("ci", true)) "Commercial Invoice" else "Sales Order",
                )
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not open PDF")
                Log.e("OrderDesk", "openLifecyclePdf", e)
            } finally {
                // Reset in finally so the loading flag goes back to false whether the PDF opened
                // or the call threw.
                _isOrderPdfLoading.value = false
            }
        }
    }

    // Opens the SO or CI PDF for a sales-order number: the matched Drive file first,
    // then a Drive search by SO number, then the PDF stored for the order's tracking id.
    fun openOrderMatchPdf(
        context: Context,
        soNumber: String,
        kind: String,
    ) {
        // A blank number or the "—" placeholder returns before launching, so the loading flag is
        // never raised for it.
        val so = soNumber.trim().takeIf { it.isNotEmpty() && it != "—" } ?: return
        deps.scope.launch {
            _isOrderPdfLoading.value = true
            try {
                // Any kind other than "ci", in any case, is treated as "so".
                val k = if (kind.equals("ci", ignoreCase = true)) "ci" else "so"
                // Load the cached Drive index when nothing is indexed yet.
                if (deps.cloud!!.gdriveFiles.value.isEmpty()) {
                    deps.bd?.currentPartyCacheOwner()?.let { pair ->
                        val snapshot =
                            withContext(Dispatchers.IO) {
                                loadOrderMatchPdfIndex(pair.first)
                            }
                        if (snapshot != null) {
                            deps.cloud!!.setGdriveFilesFromCache(snapshot.files)
                        }
                    }
                }

                val match = _orderMatchDetail.value
                val doc = match?.documentForSo(so)
                val matchedDriveId =
                    when (k) {
                        "ci" -> doc?.ciDriveFileId
                        else -> doc?.soDriveFileId
                    }

                if (!matchedDriveId.isNullOrBlank()) {
                    // Cleared before the preview opens, so the spinner does not stay up while it
                    // shows.
                    _isOrderPdfLoading.value = false
                    val indexed =
                        deps.cloud!!.gdriveFiles.value.find { it.fileId == matchedDriveId }
                            ?: StorageIndexedFile(
                                fileId = matchedDriveId,
                                fileName = "${k.uppercase()}_$so.pdf",
                            )
                    deps.cloud!!.previewGdriveFile(context, indexed)
                    return@launch
                }

                val match2 = deps.cloud!!.findGdrivePdfForSoNumber(so, k)
                if (match2 != null) {
                    _isOrderPdfLoading.value = false
                    deps.cloud!!.previewGdriveFile(context, match2)
                    return@launch
                }

                // The match's own tracking id wins; the lookup by SO number runs only without one.
                val tid = doc?.trackingId ?: resolveTrackingIdForSoNumber(so)
                if (tid != null) {
                    openOrderPdfForTracking(
                        tid,
                        k,
                        if (k == "ci") "CI · SO $so" else "SO $so",
                    )
                    return@launch
                }

                deps.showSnackbar("PDF not found — tap Sync from Drive in Settings")
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not open PDF")
                Log.e("OrderDesk", "openOrderMatchPdf", e)
            } finally {
                // Runs on every path, including the early returns and exceptions, so the flag
                // always ends false.
                _isOrderPdfLoading.value = false
            }
        }
    }

    /** Downloads the SO/CI PDF for a tracking id when it isn't cached yet, then shows it in the viewer. */
    suspend fun openOrderPdfForTracking(trackingId: Long, kind: String?, title: String?) {
        // Any kind other than "ci" (any case), including null, falls back to "so", so tracking id
        // 42 becomes "so_42.pdf".
        val k = if (kind.equals("ci", true)) "ci" else "so"
        val dest = deps.partyMasterCache.nexoraDocFile("${k}_$trackingId.pdf")
        // A missing file has length 0, and anything under 80 bytes is treated as not cached, so it
        // is downloaded again.
        if (dest.length() < 80) {
            val token = deps.tokenManager.accessToken.first()
            if (token == null) {
                deps.showSnackbar("Not logged in")
                return
            }
            val r = deps.apiWithWakeRetry(false) { deps.repository.downloadOrderLifecycleFile(token, trackingId, k) }
            if (!r.isSuccessful || r.body() == null) {
                deps.showSnackbar("PDF not on Drive yet \u2014 connect Drive and re-upload")
                return
            }
            try {
                r.body()!!.use { body -> dest.outputStream().use { body.byteStream().copyTo(it) } }
            } catch (e: Exception) {
                // Remove the partial download
                dest.delete()
                // The partial file is deleted first so that a truncated file of 80 bytes or more
                // is not later taken as cached.
                throw e
            }
        }
        _pendingOrderPdfTitle.value =
            title ?: if (k == "ci") "Commercial Invoice" else "Sales Order"
        // The title is set before the file so an observer of the file already sees the matching
        // title.
        _pendingOrderPdf.value = dest
    }

    /** Resolves the tracking id for an SO number from the order-match detail, then from payment collection orders (case-insensitive). */
    fun resolveTrackingIdForSoNumber(soNumber: String): Long? {
        val so = soNumber.trim()
        // The order-match detail wins over payment collection when both know the SO.
        _orderMatchDetail.value?.documentForSo(so)?.trackingId?.let { return it }
        _paymentCollection.value?.distributors
            ?.flatMap { it.orders ?: emptyList() }
            ?.firstOrNull { o -> o.orderRefNo?.trim()?.equals(so, ignoreCase = true) == true }
            ?.trackingId?.let { return it }
        return null
    }

    fun clearPendingOrderPdf() {
        _pendingOrderPdf.value = null
        _pendingOrderPdfTitle.value = "Document"
    }

    fun fetchPaymentCollection(force: Boolean = false) {
        // Only non-forced calls are skipped while loading, so forced calls can overlap and the
        // first to finish clears the flag.
        if (!force && _isPaymentCollectionLoading.value) return
        deps.scope.launch {
            _isPaymentCollectionLoading.value = true
            _paymentCollectionError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _paymentCollectionError.value = "Not logged in"
                    return@launch
                }
                val response = deps.apiWithWakeRetry { deps.repository.getPaymentCollection(token) }
                val body = response.body()
                // A null body, or a body with a null ok, counts as success and is stored as is.
                if (response.isSuccessful && body?.ok != false) {
                    _paymentCollection.value = body
                } else {
                    _paymentCollectionError.value =
                        body?.error ?: plainHttpError("Unable to load payment collection", response)
                }
            } catch (e: Exception) {
                Log.e("OrderDesk", "fetchPaymentCollection", e)
                _paymentCollectionError.value = e.message ?: "Unable to load payment collection"
            } finally {
                // This also runs on the not-logged-in early return, so the flag never stays set.
                _isPaymentCollectionLoading.value = false
            }
        }
    }

    // ==========================================================
    // Payment Collection (user-entered deposits + tracking entries)
    // ==========================================================

    fun addPaymentCollectionEntry(
        distributorId: Long,
        trackingId: Long,
        amount: Double,
        paymentDate: String,
        note: String?,
        onDone: ((Boolean) -> Unit)? = null
    ) {
        // Every path, including the missing-token return and any exception, calls onDone exactly
        // once.
        deps.scope.launch {
            _isPaymentCollectionSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    // Returning here still runs the finally block, so the saving flag is reset
                    // even when no token is stored.
                    return@launch
                }

                // A null note is sent as an empty string, and any note is trimmed first.
                val resp = deps.apiWithWakeRetry(
                    block = {
                        requestPaymentCollectionEntry(
                            token = token,
                            distributorId = distributorId,
                            trackingId = trackingId,
                            amount = amount,
                            paymentDate = paymentDate,
                            note = note?.trim().orEmpty()
                        )
                    }
                )
                val body = resp.body()
                // A missing body or a missing "ok" flag still counts as success.
                if (resp.isSuccessful && (body?.ok != false)) {
                    deps.showSnackbar("Deposit saved")
                    // The list refresh is started before onDone(true), so callers see a success
                    // only after the reload was requested.
                    fetchPaymentCollection(force = true)
                    onDone?.invoke(true)
                } else {
                    // The server's error text is shown when present; otherwise a generic message
                    // is used.
                    val msg = body?.error ?: "Unable to save deposit"
                    deps.showSnackbar(msg)
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("OrderDesk", "addPaymentCollectionEntry", e)
                deps.showSnackbar(e.message ?: "Unable to save deposit")
                onDone?.invoke(false)
            } finally {
                _isPaymentCollectionSaving.value = false
            }
        }
    }

    fun deletePaymentCollectionEntry(entryId: Long, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            _isPaymentCollectionSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    return@launch
                }

                val resp = deps.apiWithWakeRetry(
                    block = { deps.repository.deletePaymentCollectionEntry(token, entryId) }
                )
                val body = resp.body()
                // As with adding, a missing body or a missing "ok" flag still counts as success.
                if (resp.isSuccessful && (body?.ok != false)) {
                    deps.showSnackbar("Deposit deleted")
                    fetchPaymentCollection(force = true)
                    onDone?.invoke(true)
                } else {
                    val msg = body?.error ?: "Unable to delete deposit"
                    deps.showSnackbar(msg)
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("OrderDesk", "deletePaymentCollectionEntry", e)
                deps.showSnackbar(e.message ?: "Unable to delete deposit")
                onDone?.invoke(false)
            } finally {
                _isPaymentCollectionSaving.value = false
            }
        }
    }

    // ── SO Pack analyze + FO match ───────────────────────────────────────────────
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
                val resp = deps.apiWithWakeRetry { requestSoDirectAmSave(token, payload, prompt, sourceFilename) }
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
            val resp = deps.apiWithWakeRetry { deps.repository.planSoNoSheet(token, NoSheetPackRequest(soPack = payload, soSourceFilename = sourceFilename)) }
            val body = resp.body()
            // A body without a success flag still counts as success, as long as data is present.
            if (resp.isSuccessful && body?.success != false && body?.data != null) {
                // Returning here skips the error snackbar below.
                _noSheetPrompt.value = NoSheetPrompt(plan = body.data, unreadPdfs = unreadPdfs(payload))
                return
            }
            val msg = body?.error?.message ?: plainHttpError("Could not check the SOs", resp)
            deps.showSnackbar(msg)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            deps.showSnackbar(e.message ?: "Could not check the SOs")
        }
    }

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
                    // The decisions go as given, one answer per SO; empty decisions send none.
                    val response = deps.apiWithWakeRetry {
                        requestNoSheetSave(token, payload, decisions, sourceName)
                    }
                    val body = response.body()
                    // A missing `success` flag counts as success; only an explicit false fails,
                    // and `data` must still be present.
                    if (response.isSuccessful && body?.success != false && body?.data != null) {
                        // Reopen the prompt with the save result for the unread PDFs.
                        _noSheetPrompt.value = NoSheetPrompt(
                            result = body.data,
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
                        nameRfaCall(token, rfa, name, category)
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
                        recheckNoSheetCall(token, runId)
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
                if (!deps.isOnline) return
            }
        }
        if (!deps.isOnline) return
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

    /**
     * Offline, an unsuccessful response, an explicit success=false or any exception leaves the
     * current runs unchanged; errors are only logged.
     */
    suspend fun refreshOrderMatchRunsQuiet(token: String) {
        if (!deps.isOnline) return
        try {
            val response = deps.apiWithWakeRetry {
                deps.repository.getOrderMatchList(token)
            }
            if (!response.isSuccessful) return
            val body = response.body()
            // A missing body is not rejected here; it falls through and replaces the runs with an
            // empty list.
            if (body?.success == false) return
            val runs = body?.data?.runs ?: emptyList()
            _orderMatchRuns.value = runs
            // Persist the fetched runs for offline use when a user is signed in
            deps.snapshotUserId()?.let { uid ->
                withContext(Dispatchers.IO) {
                    deps.offlineCache.save(uid, "order_match_runs", runs)
                }
            }
        } catch (e: Exception) {
            Log.w("AuthViewModel", "refreshOrderMatchRunsQuiet", e)
        }
    }

    fun foAlreadyMatchedZip(order: FilledOrderSummary, zipName: String?): Boolean {
        if (zipName == null) return false
        // Locale.US keeps lowercasing independent of the device locale.
        val z = zipName.trim().lowercase(Locale.US)
        if (z.isBlank()) return false
        val id = order.id ?: return false
        // A match needs the same order id and the same zip name, compared trimmed and lowercased.
        return _orderMatchRuns.value.any { run ->
            run.filledOrderId == id &&
                run.soSourceFilename?.trim()?.lowercase(Locale.US) == z
        }
    }

    fun foPickCandidates(
        orders: List<FilledOrderSummary>,
        buyerLabel: String,
        soCategoryHint: String?,
        soStreamHint: String?,
        zipName: String?,
    ): List<FilledOrderSummary> {
        val available = orders.filterNot { foAlreadyMatchedZip(it, zipName) }
        // Fall back to every order when all of them were already matched to this zip
        val pool = if (available.isNotEmpty()) available else orders
        // Orders scoring zero or less are dropped; ties go to the newer createdAt, then the higher
        // id.
        return pool
            .map { order -> order to scoreFoForBuyer(order, buyerLabel, soCategoryHint, soStreamHint, zipName) }
            .filter { (_, score) -> score > 0.0 }
            .sortedWith(
                compareByDescending<Pair<FilledOrderSummary, Double>> { (_, score) -> score }
                    .thenByDescending { (order, _) -> order.createdAt }
                    .thenByDescending { (order, _) -> order.id }
            )
            .map { (order, _) -> order }
    }

    /**
     * Submits a filled-order match for a sales order pack, then updates prompts,
     * snackbars and match lists according to the server reply.
     */
    suspend fun runSoPackFoMatch(
        token: String,
        filledOrderId: Long,
        payload: JsonObject,
        buyerLabel: String?,
        confirmAction: String? = null,
        parentSoNumber: String? = null,
    ) {
        // Set before the request and cleared only on success, so after any failure it still holds
        // this filled order id.
        soPackPendingMatchFoId = filledOrderId
        val sourceFilename = payload.getAsJsonObject("meta")?.get("source_filename")?.asString
        val response = deps.repository.matchSoPackFilledOrder(
            token = token,
            body = SoPackFoMatchRequest(
                filledOrderId = filledOrderId,
                soPack = payload,
                soBuyerLabel = buyerLabel,
                soSourceFilename = sourceFilename,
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
                    soPackGson.fromJson<List<SoReplaceCompare>>(
                        errObj?.getAsJsonArray("compares"),
                        SoReplaceCompareListTypeToken().type,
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
                    soPackGson.fromJson<List<SoParentCandidate>>(
                        errObj?.getAsJsonArray("parent_candidates"),
                        SoParentCandidateListTypeToken().type,
                    )
                }.getOrNull().orEmpty()
                val newSummary = errObj?.getAsJsonObject("new_summary")
                _soSplitOrAdditionalPrompt.value = com.talterel.nexora20.data.model.SoSplitOrAdditionalPrompt(
                    filledOrderId = filledOrderId,
                    parents = parents,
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
                buyerLabel.orEmpty(),
                category,
                streamHint,
                filenameHint,
            )
            if (filtered.isNotEmpty()) {
                _soPackFoPickPrompt.value = com.talterel.nexora20.data.model.SoPackFoPickPrompt(
                    buyerLabel = buyerLabel.orEmpty(),
                    candidates = filtered,
                )
            }
        }
    }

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
                            filledOrderId = linkId,
                            soPack = pack,
                            soBuyerLabel = lbl,
                            soSourceFilename = soZip,
                            confirmAction = "replace",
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
                                soBuyerLabel = lbl,
                                soSourceFilename = metaName,
                                category = soCat,
                                confirm = true,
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

    fun resolveSoPackBuyerLabel(payload: JsonObject, typed: SoPackAnalyzeData?): String {
        val typedBuyer = typed?.meta?.primaryBuyerName?.trim().orEmpty()
        // A buyer name from the typed meta takes precedence over scanning the raw payload.
        if (typedBuyer.isNotEmpty()) return typedBuyer
        return soPackBuyerLabel(payload)
    }

    fun soPackCategoryHintFromAnalyze(typed: SoPackAnalyzeData?): String? {
        if (typed == null) return null
        return resolveSoPackCategoryHint(
            typed.lineDetail,
            typed.consolidated,
            typed.soSummary,
            typed.meta?.dominantCategory,
        )
    }

    /**
     * Label built from the distinct buyer names in the pack; with no buyers it falls back to the
     * source file name without its extension and "_N_PDFs" suffix, or "SO_Pack".
     */
    fun soPackBuyerLabel(payload: JsonObject): String {
        // Insertion order is kept and duplicates dropped, so so_summary buyers come first and the
        // first one leads the label.
        val buyers = LinkedHashSet<String>()
        fun collect(arrName: String) {
            val arr = payload.getAsJsonArray(arrName) ?: return
            for (el in arr) {
                if (!el.isJsonObject) continue
                val name = el.asJsonObject.get("buyer_name")?.asString?.trim().orEmpty()
                if (name.isNotEmpty()) buyers.add(name)
            }
        }
        collect("so_summary")
        collect("consolidated")
        return when {
            buyers.size == 1 -> buyers.first()
            buyers.size in 2..3 -> buyers.joinToString("_")
            // Five distinct buyers give "First_and_4_more".
            buyers.size > 3 -> "${buyers.first()}_and_${buyers.size - 1}_more"
            else -> {
                val src = payload.getAsJsonObject("meta")?.get("source_filename")?.asString.orEmpty()
                // "North_3_PDFs.zip" becomes "North".
                src.replace(Regex("\\.(zip|rar|pdf)$", RegexOption.IGNORE_CASE), "")
                    .replace(Regex("_\\d+_PDFs$", RegexOption.IGNORE_CASE), "")
                    .trim()
                    .ifBlank { "SO_Pack" }
            }
        }
    }

    fun softKey(s: String?): String {
        // Lowercases and collapses each run of non-alphanumerics to one space, e.g. "M/s.
        // ABC-Traders " becomes "m s abc traders".
        val t = (s ?: "").lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), " ").trim()
        return t.replace(Regex("\\s+"), " ")
    }

    fun scoreFoForBuyer(
        order: FilledOrderSummary,
        buyerLabel: String,
        soCategoryHint: String? = null,
        soStreamHint: String? = null,
        soSourceFilename: String? = null,
    ): Double {
        // Every zero return below rules the order out entirely. A nonzero score is at least 0.35,
        // and up to 1.35 with the category bonus.
        val b = softKey(buyerLabel)
        if (b.isEmpty()) return 0.0
        if (foAlreadyMatchedZip(order, soSourceFilename)) return 0.0
        val streamHint = soStreamHint?.lowercase(Locale.ROOT)
        if (streamHint != null && !streamHint.equals("mixed", ignoreCase = true)) {
            // An order with no stream counts as "regular". A "mixed" hint skips this filter.
            val foStream = order.orderStream?.lowercase(Locale.ROOT).takeUnless { it.isNullOrBlank() } ?: "regular"
            if (foStream != streamHint) return 0.0
        }
        if (soCategoryHint != null && !order.category.isNullOrBlank()) {
            val foCat = orderDeskCategoryOnly(order.category)
            val soCat = orderDeskCategoryOnly(soCategoryHint)
            // "—" means the category is unknown, so an order is rejected only when both categories
            // are known and differ.
            if (foCat != "—" && soCat != "—" && !foCat.equals(soCat, ignoreCase = true)) return 0.0
        }

        val candidates = listOf(
            order.distributorNameRaw,
            order.distributorName,
            order.firmName,
            order.firmNickName,
        )
        var best = 0.0
        for (raw in candidates) {
            val c = softKey(raw)
            if (c.isEmpty()) continue
            // Containment either way scores 0.95. Token overlap is divided by the larger token
            // set, so "acme traders" against "acme steel traders" gives 2/3 ≈ 0.67.
            if (c.contains(b) || b.contains(c)) best = maxOf(best, 0.95)
            val ca = c.split(" ").filter { it.isNotEmpty() }.toSet()
            val cb = b.split(" ").filter { it.isNotEmpty() }.toSet()
            if (ca.isNotEmpty() && cb.isNotEmpty()) {
                val inter = ca.count { it in cb }.toDouble()
                val ratio = inter / maxOf(ca.size, cb.size).toDouble()
                best = maxOf(best, ratio)
            }
        }
        if (best < 0.35) return 0.0

        if (soCategoryHint != null && !order.category.isNullOrBlank()) {
            val foCat = orderDeskCategoryOnly(order.category)
            val soCat = orderDeskCategoryOnly(soCategoryHint)
            // The category bonus applies only after the name threshold passes, so it never rescues
            // a weak name match. It does lift a 0.35–0.45 name score past the 0.45 cutoff used
            // when suggesting.
            if (foCat.equals(soCat, ignoreCase = true)) best += 0.35
        }
        return best
    }

    fun suggestFilledOrderForBuyer(
        orders: List<FilledOrderSummary>,
        buyerLabel: String,
        soCategoryHint: String? = null,
        soStreamHint: String? = null,
        soSourceFilename: String? = null,
    ): FilledOrderSummary? {
        if (orders.isEmpty()) return null
        val scored = orders
            .map { o -> o to scoreFoForBuyer(o, buyerLabel, soCategoryHint, soStreamHint, soSourceFilename) }
            .sortedByDescending { it.second }
        val top = scored.firstOrNull() ?: return null
        if (top.second < 0.45) return null
        return top.first
    }

    fun clearSoPackState() {
        _soPackAnalyze.value = null
        _soPackError.value = null
        _isSoPackUploading.value = false
        _soPackFoPickPrompt.value = null
        _soDirectAmPrompt.value = null
        // The raw payload and the pending match id are plain fields, not flows, so they must be
        // reset here as well.
        soPackRawPayload = null
        _soReplaceConfirmPrompt.value = null
        _soSplitOrAdditionalPrompt.value = null
        soPackPendingMatchFoId = null
    }

    // Loading flag, filled orders list and error message for the filled orders view.
    // Loads filled orders, showing the cached copy first while the list is still empty.
    fun fetchFilledOrders(notifyOnSuccess: Boolean = true) {
        deps.scope.launch {
            try {
                _isFilledOrdersLoading.value = true
                _filledOrdersError.value = null
                val currentUserId = deps.snapshotUserId()
                // The cache is read only while the list is empty, so a refresh never overwrites
                // data already in memory with an older copy.
                if (currentUserId != null && _filledOrders.value.isEmpty()) {
                    val cached = withContext(Dispatchers.IO) { LoadCachedFilledOrders(this@OrderDeskViewModel, currentUserId)(this) }
                    if (!cached.isNullOrEmpty()) {
                        _filledOrders.value = cached
                        if (!deps.isOnline) deps.refreshOfflineNotice(true)
                    }
                }
                // Offline, the call stops before reading the token; a cached list clears the error
                // instead of showing one.
                if (!deps.isOnline) {
                    if (_filledOrders.value.isEmpty()) {
                        _filledOrdersError.value = "No network — open Order Desk once on Wi‑Fi to save a copy."
                        deps.refreshOfflineNotice(false)
                    } else {
                        _filledOrdersError.value = null
                        deps.refreshOfflineNotice(true)
                    }
                    return@launch
                }
                val token = deps.tokenManager.accessToken.first()
                if (token != null) {
                    // Silent refreshes (notifyOnSuccess false) also hide the server-wake banner.
                    val response = deps.apiWithWakeRetry(showOverlay = notifyOnSuccess) {
                        FetchFilledOrdersResp(this@OrderDeskViewModel, token)()
                    }
                    if (response.isSuccessful) {
                        // A missing body counts as zero orders, and that empty list is cached,
                        // replacing the saved copy.
                        val orders = response.body()?.filledOrders ?: emptyList()
                        _filledOrders.value = orders
                        _filledOrdersError.value = null
                        if (currentUserId != null) withContext(Dispatchers.IO) { SaveFilledOrdersToCache(this@OrderDeskViewModel, currentUserId, orders)(this) }
                        deps.clearOfflineNoticeIfOnline()
                        if (notifyOnSuccess) deps.showSnackbar("Filled orders refreshed")
                    } else {
                        // Only the first 200 characters of the error body are read.
                        val errBody = response.errorBody()?.string()?.take(200)
                        // The session check runs before the cached-list branch, so an unusable
                        // session is reported even when a saved list is on screen.
                        if (deps.isSessionDead(response.code(), errBody)) {
                            _filledOrdersError.value = deps.authFailureMessage(response.code(), errBody)
                            // The session cannot be used any more; mark it expired.
                            deps.markSessionExpired()
                        } else if (_filledOrders.value.isNotEmpty()) {
                            // Server hiccup but we already show the last saved list.
                            _filledOrdersError.value = null
                            deps.refreshOfflineNotice(true)
                        } else if (isServerWakeHttpCode(response.code())) {
                            _filledOrdersError.value =
                                "Server still starting. Pull to refresh in a moment."
                        } else {
                            _filledOrdersError.value =
                                plainHttpError("Could not load filled orders", response)
                        }
                    }
                } else {
                    _filledOrdersError.value = "Not logged in"
                }
            } catch (e: CancellationException) {
                // Rethrow cancellation so the catch-all below does not treat a cancelled load as a
                // network failure or keep the coroutine running.
                throw e
            } catch (e: Exception) {
                if (_filledOrders.value.isNotEmpty()) {
                    _filledOrdersError.value = null
                    deps.refreshOfflineNotice(true)
                } else {
                    _filledOrdersError.value =
                        "Could not reach server for filled orders. Check internet, then Refresh."
                }
                Log.e("OrderDesk", "Error fetching filled orders", e)
            } finally {
                // Runs on every exit, including the offline early return and cancellation, so the
                // loading flag never stays true.
                _isFilledOrdersLoading.value = false
            }
        }
    }

    fun openFilledOrderDetail(orderId: Long) {
        deps.scope.launch {
            // Clear the previous order and error first so stale data is not shown while the new
            // order loads.
            _filledOrderDetail.value = null
            _filledOrderDetailError.value = null
            _isFilledOrderDetailLoading.value = true
            try {
                // Returning early still runs finally, so the loading flag is reset.
                val t = deps.tokenManager.accessToken.first() ?: run {
                    _filledOrderDetailError.value = "Not logged in"
                    return@launch
                }
                val r = deps.apiWithWakeRetry { fetchFilledOrderDetail(t, orderId) }
                if (r.isSuccessful) {
                    val body = r.body()
                    // A successful response without filledOrder is treated as a failure, using the
                    // server's error text or "Order not found".
                    if (body?.filledOrder != null) {
                        _filledOrderDetail.value = body
                    } else {
                        _filledOrderDetailError.value = body?.error ?: "Order not found"
                    }
                } else {
                    // The error body is cut to 200 characters before the session check and any
                    // message.
                    val err = r.errorBody()?.string()?.take(200)
                    if (deps.isSessionDead(r.code(), err)) {
                        _filledOrderDetailError.value = deps.authFailureMessage(r.code(), err)
                        deps.markSessionExpired()
                    } else {
                        _filledOrderDetailError.value = plainHttpError("Could not load order", r)
                    }
                }
            } catch (e: Exception) {
                _filledOrderDetailError.value = e.message ?: "Failed to load order"
                Log.e("OrderDesk", "openFilledOrderDetail", e)
            } finally {
                _isFilledOrderDetailLoading.value = false
            }
        }
    }

    fun clearFilledOrderDetail() {
        _filledOrderDetail.value = null
        _filledOrderDetailError.value = null
        _isFilledOrderDetailLoading.value = false
    }

    fun deleteFilledOrder(orderId: Long) {
        deps.scope.launch {
            _isOrderDeskDeleting.value = true
            try {
                val t = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val r = deps.apiWithWakeRetry { requestDeleteFilledOrder(t, orderId) }
                val body = r.body()
                // HTTP success alone is not enough. The body must also report status "success",
                // otherwise the body error or the HTTP error is shown.
                if (r.isSuccessful && body?.status == "success") {
                    // Only clear the open detail when it is the order just deleted, so a different
                    // order stays on screen.
                    if (_filledOrderDetail.value?.filledOrder?.id == orderId) {
                        clearFilledOrderDetail()
                    }
                    // Counted from the cached match runs before they are refreshed. A non-zero
                    // count only changes the snackbar wording.
                    val linkedRuns = _orderMatchRuns.value.count { it.filledOrderId == orderId }
                    if (_orderMatchDetail.value?.filledOrderId == orderId) {
                        clearOrderMatchDetail()
                    }
                    deps.showSnackbar(
                        if (linkedRuns > 0) {
                            "Filled order deleted — Sales Orders kept (unmatched)"
                        } else {
                            "Filled order deleted"
                        },
                    )
                    // Reload every list that may reference the deleted order.
                    fetchFilledOrders()
                    fetchOrderMatchRuns()
                    fetchOrderLifecycleList()
                    refreshMyDayFoSeasonQuiet()
                } else {
                    deps.showSnackbar(body?.error ?: plainHttpError("Delete failed", r))
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Delete failed")
                Log.e("OrderDesk", "deleteFilledOrder", e)
            } finally {
                // Runs on early return and on exceptions, so the delete flag never stays set.
                _isOrderDeskDeleting.value = false
            }
        }
    }

    /** Deletes the selected filled orders in one request and refreshes the order lists on success. */
    fun deleteSelectedFilledOrders(ids: List<Long>) {
        // Drops duplicates and non-positive ids before sending, so [3, 3, 0, -1, 5] becomes [3,
        // 5], and an all-invalid list sends no request.
        val clean = ids.distinct().filter { it > 0L }
        if (clean.isEmpty()) return
        deps.scope.launch {
            _isOrderDeskDeleting.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) { deps.showSnackbar("Not logged in"); return@launch }
                val resp = deps.apiWithWakeRetry {
                    DeleteSelectedFilledOrdersResp(this@OrderDeskViewModel, token, clean)()
                }
                val body = resp.body()
                if (resp.isSuccessful && body?.status == "success") {
                    clearFilledOrderDetail()
                    // Also clears the match detail when it points at a deleted order; a null
                    // detail or null id never matches, since the set holds only ids.
                    if (_orderMatchDetail.value?.filledOrderId in clean.toSet()) {
                        clearOrderMatchDetail()
                    }
                    // Falls back to the number of ids sent when the server omits its deleted
                    // count.
                    deps.showSnackbar("Deleted ${body.deleted ?: clean.size} filled order(s)")
                    fetchFilledOrders()
                    fetchOrderMatchRuns()
                    fetchOrderLifecycleList()
                    refreshMyDayFoSeasonQuiet()
                } else {
                    deps.showSnackbar(body?.error ?: plainHttpError("Bulk delete failed", resp))
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Bulk delete failed")
                Log.e("OrderDesk", "deleteSelectedFilledOrders", e)
            } finally {
                // Runs after the early not-logged-in return and after failures too, so the
                // deleting flag is always reset.
                _isOrderDeskDeleting.value = false
            }
        }
    }

    /**
     * Deletes one tracked order, then refreshes the lifecycle and match-run lists on success.
     */
    fun deleteOrderTracking(trackingId: Long) {
        deps.scope.launch {
            _isOrderDeskDeleting.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) { deps.showSnackbar("Not logged in"); return@launch }
                val resp = deps.apiWithWakeRetry {
                    requestDeleteOrderTracking(token, trackingId)
                }
                val body = resp.body()
                if (resp.isSuccessful && body?.success == true) {
                    deps.showSnackbar("Order deleted")
                    fetchOrderLifecycleList()
                    fetchOrderMatchRuns()
                } else {
                    deps.showSnackbar(body?.error?.message ?: plainHttpError("Delete failed", resp))
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Delete failed")
                Log.e("OrderDesk", "deleteOrderTracking", e)
            } finally {
                _isOrderDeskDeleting.value = false
            }
        }
    }

    fun deleteSelectedOrderTracking(ids: List<Long>) {
        // Duplicates and non-positive ids are dropped first. If nothing is left, no request is
        // sent and the deleting flag is never set.
        val uniq = ids.distinct().filter { it > 0L }
        if (uniq.isEmpty()) return
        deps.scope.launch {
            _isOrderDeskDeleting.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val res = deps.apiWithWakeRetry {
                    DeleteSelectedOrderTrackingResp(this@OrderDeskViewModel, token, uniq)()
                }
                val body = res.body()
                if (res.isSuccessful && body?.success == true) {
                    // The server's own count is preferred. The number of ids sent is only the
                    // fallback, e.g. 3 sent and no count returned shows "Deleted 3 order(s)".
                    val n = body.data?.deleted ?: uniq.size
                    deps.showSnackbar("Deleted $n order(s)")
                    fetchOrderLifecycleList()
                    fetchOrderMatchRuns()
                    return@launch
                }
                val msg = body?.error?.message ?: plainHttpError("Bulk delete failed", res)
                deps.showSnackbar(msg)
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Bulk delete failed")
                Log.e("OrderDesk", "deleteSelectedOrderTracking", e)
            } finally {
                _isOrderDeskDeleting.value = false
            }
        }
    }

    fun clearOrderMatchMultiSoConflict() {
        _orderMatchMultiSoConflict.value = null
    }

    fun deleteOrderMatchRun(runId: Long, confirmAll: Boolean = false) {
        deps.scope.launch {
            _isOrderDeskDeleting.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val res = deps.apiWithWakeRetry {
                    requestDeleteOrderMatchRun(token, runId, confirmAll)
                }
                val body = res.body()
                if (res.isSuccessful && body?.success == true) {
                    // The open detail is cleared only when it shows the run just deleted.
                    if (_orderMatchDetail.value?.id == runId) clearOrderMatchDetail()
                    _orderMatchMultiSoConflict.value = null
                    deps.showSnackbar("Order match deleted")
                    fetchOrderMatchRuns()
                    // This refresh is skipped when deps.bd is null.
                    deps.bd?.fetchDistributorPaymentStatus(true)
                    return@launch
                }
                // The error body can be read only once, so the single string is reused by both
                // parsers below.
                val raw = res.errorBody()?.string()
                val err = body?.error ?: deps.parseApiError(raw)
                // Blank SO numbers are trimmed away, so a conflict is raised only when at least
                // one real SO number remains.
                val multiSo = err?.soNumbers?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
                // The run spans several SOs: surface a conflict so the user can confirm deleting all of them
                if (err != null && err.code == "match_run_has_multiple_so" && multiSo.isNotEmpty()) {
                    _orderMatchMultiSoConflict.value = OrderMatchMultiSoConflict(
                        runId,
                        multiSo,
                        err.message
                    )
                    // No snackbar here; the conflict state keeps the runId so the delete can be
                    // retried with confirmAll = true.
                    return@launch
                }
                val msg = err?.message ?: deps.parseHttpErrorMessage(raw) ?: plainHttpError("Delete failed", res)
                deps.showSnackbar(msg)
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Delete failed")
                Log.e("OrderDesk", "deleteOrderMatchRun", e)
            } finally {
                // Runs on every exit, including the early return when there is no token.
                _isOrderDeskDeleting.value = false
            }
        }
    }

    fun deleteOrderMatchSo(runId: Long, soNumber: String) {
        val so = soNumber.trim()
        // A blank SO number is a silent no-op.
        if (so.isEmpty()) return
        deps.scope.launch {
            _isOrderDeskDeleting.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val response = deps.apiWithWakeRetry {
                    requestDeleteOrderMatchSo(token, runId, so)
                }
                if (response.isSuccessful && response.body()?.success == true) {
                    _orderMatchMultiSoConflict.value = null
                    // The server reports "deleted_run_id" when removing the SO also removed the whole run.
                    val runGone = ((response.body()?.data as? Map<*, *>)?.get("deleted_run_id") != null)
                    deps.showSnackbar("Sales order $so deleted")
                    fetchOrderMatchRuns()
                    deps.bd?.fetchDistributorPaymentStatus(true)
                    // An open detail is reopened only when its run still exists, so the view
                    // refreshes without reloading a run that is gone.
                    if (runGone) {
                        clearOrderMatchDetail()
                    } else if (_orderMatchDetail.value != null) {
                        openOrderMatchDetail(runId)
                    }
                } else {
                    // Message priority is the success body's error, then the parsed error body,
                    // then a generic HTTP message.
                    val msg = response.body()?.error?.message
                        ?: deps.parseHttpErrorMessage(response.errorBody()?.string())
                        ?: plainHttpError("Delete failed", response)
                    deps.showSnackbar(msg)
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Delete failed")
                Log.e("OrderDesk", "deleteOrderMatchSo", e)
            } finally {
                // Runs on every exit path, including the "Not logged in" early return and
                // exceptions, so the flag never stays true.
                _isOrderDeskDeleting.value = false
            }
        }
    }

    fun deleteSelectedOrderMatchRuns(ids: List<Long>) {
        // Duplicates and non-positive ids are dropped before sending, so [3, 3, 0, 5] becomes [3,
        // 5]; if nothing is left, no request is made and the deleting flag is never set.
        val unique = ids.distinct().filter { it > 0L }
        if (unique.isEmpty()) return
        deps.scope.launch {
            _isOrderDeskDeleting.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val response = deps.apiWithWakeRetry {
                    DeleteSelectedOrderMatchRunsResp(this@OrderDeskViewModel, token, unique)()
                }
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    // The detail is cleared unconditionally, because any of the deleted runs may
                    // be the one on screen.
                    clearOrderMatchDetail()
                    // If the payload is not BulkDeleteData, the count shown falls back to the
                    // number of ids sent, which may differ from what the server actually removed.
                    val del = (body.data as? BulkDeleteData)?.deleted ?: unique.size
                    deps.showSnackbar("Deleted $del match(es)")
                    fetchOrderMatchRuns()
                    deps.bd?.fetchDistributorPaymentStatus(true)
                } else {
                    val msg = body?.error?.message ?: plainHttpError("Bulk delete failed", response)
                    deps.showSnackbar(msg)
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Bulk delete failed")
                Log.e("OrderDesk", "deleteSelectedOrderMatchRuns", e)
            } finally {
                _isOrderDeskDeleting.value = false
            }
        }
    }

    fun fetchOrderLifecycleList(notifyOnSuccess: Boolean = false) {
        deps.scope.launch {
            _isOrderLifecycleLoading.value = true
            _orderLifecycleError.value = null
            val uid = deps.snapshotUserId()
            // Show the locally saved copy first when nothing is loaded yet.
            if (uid != null && _orderLifecycleList.value.isEmpty()) {
                // The cache is read only while the list is empty, so a refresh never swaps loaded
                // rows for the saved copy.
                val cached = withContext(Dispatchers.IO) { LoadOrderLifecycleList(this@OrderDeskViewModel, uid)() }
                if (cached != null && cached.isNotEmpty()) {
                    _orderLifecycleList.value = cached
                    if (!deps.isOnline) deps.refreshOfflineNotice(true)
                }
            }

            if (!deps.isOnline) {
                if (_orderLifecycleList.value.isEmpty()) {
                    _orderLifecycleError.value = "No network — open Order Desk once on Wi‑Fi to save a copy."
                    deps.refreshOfflineNotice(false)
                } else {
                    _orderLifecycleError.value = null
                    deps.refreshOfflineNotice(true)
                }
                // The loading flag is cleared here because this early return comes before the try,
                // so the finally block never runs for it.
                _isOrderLifecycleLoading.value = false
                return@launch
            }

            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _orderLifecycleError.value = "Not logged in"
                } else {
                    val resp = deps.apiWithWakeRetry(showOverlay = notifyOnSuccess) { FetchOrderLifecycleUploads(this@OrderDeskViewModel, token)() }
                    // A missing body or a missing success flag still counts as success, so a 2xx
                    // with no body replaces the list with an empty one.
                    if (resp.isSuccessful && resp.body()?.success != false) {
                        val rows = resp.body()?.data?.trackingRecords ?: emptyList()
                        _orderLifecycleList.value = rows
                        _orderLifecycleError.value = null
                        if (uid != null) {
                            // An empty result is saved too, which overwrites any earlier copy.
                            withContext(Dispatchers.IO) { SaveOrderLifecycleList(this@OrderDeskViewModel, uid, rows)() }
                        }
                        deps.clearOfflineNoticeIfOnline()
                        if (notifyOnSuccess) deps.showSnackbar("Commercial Invoices refreshed")
                    } else {
                        val errDetail = resp.errorBody()?.string()?.take(200)
                        // The expired-session check runs before the stale-data fallback, so a dead
                        // login is never hidden behind rows that are already shown.
                        if (deps.isSessionDead(resp.code(), errDetail)) {
                            _orderLifecycleError.value = deps.authFailureMessage(resp.code(), errDetail)
                            deps.markSessionExpired()
                        } else if (_orderLifecycleList.value.isNotEmpty()) {
                            _orderLifecycleError.value = null
                            deps.refreshOfflineNotice(true)
                        } else {
                            _orderLifecycleError.value =
                                resp.body()?.error?.message
                                    ?: plainHttpError("Could not load SO/CI list", resp)
                        }
                    }
                }
            } catch (e: Exception) {
                // This keeps the same rule for thrown errors: stale rows stay visible and the
                // error text is used only when the list is empty.
                if (_orderLifecycleList.value.isNotEmpty()) {
                    _orderLifecycleError.value = null
                    deps.refreshOfflineNotice(true)
                } else {
                    _orderLifecycleError.value = e.message ?: "Failed to load SO/CI list"
                }
                Log.e("OrderDesk", "fetchOrderLifecycleList", e)
            } finally {
                _isOrderLifecycleLoading.value = false
            }
        }
    }

    /** Loads the auto-match entries that need attention; failures are only logged. */
    fun fetchAutoMatchNeedsAttention() {
        deps.scope.launch {
            if (!deps.isOnline) return@launch
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry(showOverlay = true) { FetchAutoMatchNeedsAttentionResp(this@OrderDeskViewModel, token)() }
                if (resp.isSuccessful && resp.body()?.success != false) {
                    val entries = resp.body()?.data?.entries ?: emptyList()
                    // Entries are replaced only on success, so a failed or offline call keeps the
                    // previous list.
                    _autoMatchNeedsAttention.value = entries
                }
            } catch (e: Exception) {
                Log.e("OrderDesk", "fetchAutoMatchNeedsAttention", e)
            }
        }
    }

    fun fetchOrderMatchRuns(notifyOnSuccess: Boolean = false) {
        fetchAutoMatchNeedsAttention()
        deps.scope.launch {
            _isOrderMatchLoading.value = true
            _orderMatchError.value = null
            val userId = deps.snapshotUserId()
            // Show the saved copy first while the list is still empty.
            if (userId != null && _orderMatchRuns.value.isEmpty()) {
                withContext(Dispatchers.IO) { LoadOrderMatchRuns(this@OrderDeskViewModel, userId)() }
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { cached ->
                        _orderMatchRuns.value = cached
                        if (!deps.isOnline) deps.refreshOfflineNotice(hasCachedData = true)
                    }
            }

            if (!deps.isOnline) {
                if (_orderMatchRuns.value.isEmpty()) {
                    _orderMatchError.value = "No network \u2014 open Order Desk once on Wi\u2011Fi to save a copy."
                    deps.refreshOfflineNotice(hasCachedData = false)
                } else {
                    _orderMatchError.value = null
                    deps.refreshOfflineNotice(hasCachedData = true)
                }
                // This return happens before the try, so the loading flag must be cleared here by
                // hand.
                _isOrderMatchLoading.value = false
                return@launch
            }

            try {
                val token = deps.tokenManager.accessToken.first()
                    ?: run {
                        _orderMatchError.value = "Not logged in"
                        // This return is inside the try, so the finally block still clears the
                        // loading flag.
                        return@launch
                    }

                val response = deps.apiWithWakeRetry(showOverlay = notifyOnSuccess) {
                    FetchOrderMatchList(this@OrderDeskViewModel, token)()
                }
                // A missing body or a missing success field counts as success. Only an explicit
                // false is treated as a failure.
                if (response.isSuccessful && response.body()?.success != false) {
                    // A response with no data replaces the shown list and the saved copy with an
                    // empty list.
                    val runs = response.body()?.data?.runs ?: emptyList()
                    _orderMatchRuns.value = runs
                    _orderMatchError.value = null
                    if (userId != null) {
                        withContext(Dispatchers.IO) { SaveOrderMatchRuns(this@OrderDeskViewModel, userId, runs)() }
                    }
                    deps.clearOfflineNoticeIfOnline()
                    if (notifyOnSuccess) {
                        deps.showSnackbar("Sales Orders refreshed")
                    }
                } else {
                    // The error body is read once and reused for both checks below. It is cut to
                    // 400 characters.
                    val errorBody = response.errorBody()?.string()?.take(400)
                    val sessionGone = deps.isSessionDead(response.code(), errorBody)
                    if (sessionGone) {
                        _orderMatchError.value = deps.authFailureMessage(response.code(), errorBody)
                        deps.markSessionExpired()
                    } else if (_orderMatchRuns.value.isNotEmpty()) {
                        _orderMatchError.value = null
                        deps.refreshOfflineNotice(hasCachedData = true)
                    } else {
                        _orderMatchError.value = response.body()?.error?.message
                            ?: deps.parseHttpErrorMessage(errorBody)
                            ?: plainHttpError("Could not load Order Match list", response)
                    }
                }
            } catch (e: Exception) {
                // Same rule as a failed response: any shown list stays, and the error appears only
                // when nothing is shown.
                if (_orderMatchRuns.value.isNotEmpty()) {
                    _orderMatchError.value = null
                    deps.refreshOfflineNotice(hasCachedData = true)
                } else {
                    _orderMatchError.value = e.message ?: "Failed to load Order Match"
                }
                Log.e("OrderDesk", "fetchOrderMatchRuns", e)
            } finally {
                _isOrderMatchLoading.value = false
            }
        }
    }

    // Opens match detail: serves the cached/disk copy at once, then refreshes it
    // from the network when online; offline with no copy shows an explanatory error.
    fun openOrderMatchDetail(runId: Long, focusSoNumber: String? = null) {
        deps.scope.launch {
            _orderMatchDetailError.value = null
            _orderMatchFocusSo.value = focusSoNumber?.trim()?.ifEmpty { null }

            val summary = _orderMatchRuns.value.find { it.id == runId }
            // Without a cached summary this sets null, so detail left over from a previously
            // opened run is never shown for this one.
            _orderMatchDetail.value = summary?.toDetailPlaceholder()
            _isOrderMatchDetailLoading.value = true

            val uid = deps.snapshotUserId()
            if (uid != null) {
                val disk = withContext(Dispatchers.IO) { loadOrderMatchDetailFromDisk(uid, runId) }
                if (disk != null) {
                    _orderMatchDetail.value = disk
                    if (!deps.isOnline) {
                        deps.refreshOfflineNotice(hasCachedData = true)
                    }
                }
            }

            if (!deps.isOnline) {
                // A summary placeholder counts as a copy here, so the error appears only when
                // neither the list nor the disk had this run.
                if (_orderMatchDetail.value == null) {
                    _orderMatchDetailError.value =
                        "No network — open this match once on Wi‑Fi to save a copy."
                    deps.refreshOfflineNotice(hasCachedData = false)
                } else {
                    _orderMatchDetailError.value = null
                    deps.refreshOfflineNotice(hasCachedData = true)
                }
                _isOrderMatchDetailLoading.value = false
                return@launch
            }

            // This starts only when nothing is loaded and no fetch is in flight, so reopening
            // detail does not repeat it.
            if (_paymentCollection.value == null && !_isPaymentCollectionLoading.value) {
                fetchPaymentCollection()
            }

            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _orderMatchDetailError.value = "Not logged in"
                    // The finally block still runs on this return, so the loading flag is cleared.
                    return@launch
                }

                val response = withContext(Dispatchers.IO) {
                    fetchOrderMatchDetail(token, runId)
                }
                // A missing body or a null success flag still counts as success; only an explicit
                // false is a failure.
                if (response.isSuccessful && response.body()?.success != false) {
                    val detail = response.body()?.data?.run
                    // This is assigned even when null, so "Match not found" replaces the
                    // placeholder or disk copy rather than sitting beside it.
                    _orderMatchDetail.value = detail
                    if (detail != null) {
                        if (uid != null) {
                            withContext(Dispatchers.IO) { saveOrderMatchDetail(uid, runId, detail) }
                            deps.clearOfflineNoticeIfOnline()
                        }
                    } else {
                        _orderMatchDetailError.value = "Match not found"
                    }
                } else {
                    // The error body is cut to 200 characters before the session check and message
                    // use it.
                    val errBody = response.errorBody()?.string()?.take(200)
                    if (deps.isSessionDead(response.code(), errBody)) {
                        _orderMatchDetailError.value = deps.authFailureMessage(response.code(), errBody)
                        deps.markSessionExpired()
                    } else if (_orderMatchDetail.value != null) {
                        _orderMatchDetailError.value = null
                        deps.refreshOfflineNotice(hasCachedData = true)
                    } else {
                        _orderMatchDetailError.value =
                            response.body()?.error?.message ?: "Match error: ${response.code()}"
                    }
                }
            } catch (e: Exception) {
                // As with HTTP failures, a copy already on screen hides the exception message.
                if (_orderMatchDetail.value != null) {
                    _orderMatchDetailError.value = null
                    deps.refreshOfflineNotice(hasCachedData = true)
                } else {
                    _orderMatchDetailError.value = e.message ?: "Failed to load match"
                }
                Log.e("OrderDesk", "openOrderMatchDetail", e)
            } finally {
                _isOrderMatchDetailLoading.value = false
            }
        }
    }

    private suspend fun loadCachedRunDetail(
        runId: Long,
        userId: Long,
    ): Pair<Long, OrderMatchRunDetail?> {
        val row = withContext(Dispatchers.IO) {
            loadOrderMatchDetailFromDisk(userId, runId)
        }
        // Returns the run id even when no cache row exists, letting the caller key results from a
        // parallel awaitAll.
        return runId to row
    }

    private suspend fun fetchRunDetailFromNetwork(
        userId: Long?,
        runId: Long,
        token: String,
    ): OrderMatchRunDetail? {
        // Null covers offline, HTTP failure, an explicit success=false and a missing body. A body
        // without a success flag is accepted.
        if (!deps.isOnline) return null
        val response = deps.apiWithWakeRetry(showOverlay = false) { fetchOrderMatchDetail(token, runId) }
        val detail = response.body()?.data?.run
        if (!response.isSuccessful || response.body()?.success == false || detail == null) return null
        // Details are cached only for a known user. A failed cache write is swallowed, and the
        // fetched detail is still returned.
        if (userId != null) {
            withContext(Dispatchers.IO) {
                runCatching {
                    saveOrderMatchDetail(userId, runId, detail)
                }
            }
        }
        return detail
    }

    private suspend fun fetchPendingSoPage(token: String): Response<PendingSoResponse> =
        fetchPendingSo(token)

    fun clearOrderMatchDetail() {
        _orderMatchDetail.value = null
        _orderMatchDetailError.value = null
        _orderMatchFocusSo.value = null
        _isOrderMatchDetailLoading.value = false
    }

    private companion object {
        /**
         * This is part of the pending SO signature. Changing it makes every stored snapshot
         * mismatch, forcing a fresh load after the stored buckets are shown.
         */
        const val SNAPSHOT_VERSION = 3
    }

    fun refreshPendingSoRollup(force: Boolean = false) {
        val runs = _orderMatchRuns.value
        val lifecycleItems = _orderLifecycleList.value
        // Unchanged inputs skip the reload unless forced.
        val signature =
            "v$SNAPSHOT_VERSION|${runs.joinToString(",") { "${it.rfa}:${it.rfaName}" }.hashCode()}|" +
                "${runs.mapNotNull { it.id }.sorted().joinToString(",")}|" +
                lifecycleItems.mapNotNull { it.trackingId }.sorted().joinToString(",")
        if (!force && signature == pendingSoLoadedForSignature) return

        // Cancelling the previous refresh means only the latest inputs publish buckets, so an
        // older job cannot overwrite newer results.
        pendingSoJob?.cancel()
        pendingSoJob = deps.scope.launch {
            // The spinner shows only when the list is empty. A refresh over visible buckets
            // updates them in place.
            val hadVisibleBuckets = _pendingSoBuckets.value.isNotEmpty()
            if (!hadVisibleBuckets) _isPendingSoLoading.value = true
            _pendingSoError.value = null
            try {
                val userId = deps.snapshotUserId()
                val token = deps.tokenManager.accessToken.first()
                val runIds = runs.mapNotNull { it.id }.distinct()

                // A forced refresh skips the stored snapshot. Otherwise its buckets show at once,
                // and the load stops only if its signature still matches the current inputs.
                if (userId != null && !force) {
                    val snapshot = withContext(Dispatchers.IO) { RefreshPendingSoRollupSnapLoader(this@OrderDeskViewModel, userId).load() }
                    if (snapshot != null && snapshot.buckets.isNotEmpty()) {
                        _pendingSoBuckets.value = snapshot.buckets
                        _isPendingSoLoading.value = false
                        if (snapshot.signature == signature) {
                            pendingSoLoadedForSignature = signature
                            return@launch
                        }
                    }
                }

                if (token != null && deps.isOnline) {
                    // A failed server load falls back to the cached and per-run details.
                    val serverBuckets = try {
                        val fetched = deps.apiWithWakeRetry(showOverlay = false) {
                            fetchPendingSoPage(token)
                        }
                        val items = fetched.body()?.data?.items
                        if (fetched.isSuccessful && fetched.body()?.success != false && items != null) {
                            withContext(Dispatchers.Default) {
                                buildServerBuckets(items)
                            }
                        } else {
                            null
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    if (serverBuckets != null) {
                        _pendingSoBuckets.value = serverBuckets
                        _isPendingSoLoading.value = false
                        if (userId != null) {
                            withContext(Dispatchers.IO) {
                                savePendingSoRollup(userId, signature, serverBuckets)
                            }
                        }
                        pendingSoLoadedForSignature = signature
                        return@launch
                    }
                }

                // With no run details, the first publish builds buckets from the lifecycle items
                // alone, so something is shown before any cached or network details arrive.
                publishPendingSoRollup(
                    userId = userId,
                    lifecycleItems = lifecycleItems,
                    signature = signature,
                    details = emptyList(),
                )
                _isPendingSoLoading.value = false

                val cachedDetails = mutableMapOf<Long, OrderMatchRunDetail>()
                // Cached details are read in parallel. Each result carries its run id, so misses
                // can be told apart afterwards.
                if (userId != null && runIds.isNotEmpty()) {
                    runIds.map { runId ->
                        async(Dispatchers.IO) { loadCachedRunDetail(runId, userId) }
                    }.awaitAll()
                        .forEach { (runId, detail) -> if (detail != null) cachedDetails[runId] = detail }

                    if (cachedDetails.isNotEmpty()) {
                        publishPendingSoRollup(
                            userId = userId,
                            lifecycleItems = lifecycleItems,
                            signature = signature,
                            details = cachedDetails.values.toList(),
                        )
                    }
                }

                val missingRunIds = runIds.filter { it !in cachedDetails }
                // Offline or without a token, the cached rollup is marked as loaded for this
                // signature. A later non-forced call with the same inputs will not retry the
                // network.
                if (missingRunIds.isEmpty() || token == null || !deps.isOnline) {
                    pendingSoLoadedForSignature = signature
                    return@launch
                }

                val networkDetails = cachedDetails.values.toMutableList()
                // Missing runs are fetched four at a time, publishing after each batch. For
                // example, 10 missing ids give batches of 4, 4 and 2. The ensureActive check stops
                // between batches once the job is cancelled.
                missingRunIds.chunked(4).forEach { chunk ->
                    ensureActive()
                    val fetched = chunk.map { runId ->
                        async(Dispatchers.IO) { fetchRunDetailFromNetwork(userId, runId, token) }
                    }.awaitAll().filterNotNull()
                    if (fetched.isNotEmpty()) {
                        networkDetails.addAll(fetched)
                        publishPendingSoRollup(
                            userId = userId,
                            lifecycleItems = lifecycleItems,
                            signature = signature,
                            details = networkDetails.toList(),
                        )
                    }
                }
                // This publish runs even when no batch returned anything, so the rollup for this
                // signature is stored at least once.
                publishPendingSoRollup(
                    userId = userId,
                    lifecycleItems = lifecycleItems,
                    signature = signature,
                    details = networkDetails,
                )
                pendingSoLoadedForSignature = signature
                _pendingSoError.value = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("OrderDesk", "refreshPendingSoRollup", e)
                // An error is surfaced only when no buckets are visible. Otherwise the stale
                // buckets stay on screen.
                if (_pendingSoBuckets.value.isEmpty()) {
                    _pendingSoError.value = e.message ?: "Failed to build Pending SO"
                }
            } finally {
                // This also runs on cancellation, so a cancelled job never leaves the spinner on.
                _isPendingSoLoading.value = false
            }
        }
    }

    private suspend fun publishPendingSoRollup(
        userId: Long?,
        lifecycleItems: List<OrderLifecycleListItem>,
        signature: String,
        details: List<OrderMatchRunDetail>,
    ) {
        val buckets = withContext(Dispatchers.Default) {
            // Skips building buckets if the refresh was cancelled before this step.
            ensureActive()
            buildPendingSoDistributorBuckets(details, lifecycleItems)
        }
        _pendingSoBuckets.value = buckets
        // Buckets are always published to the screen, but only persisted with their signature when
        // a user id is known.
        if (userId == null) return
        withContext(Dispatchers.IO) {
            publishPendingSoRollup(userId, signature, buckets)
        }
    }

    fun clearOnLogout() {
        _isFilledOrdersLoading.value = false
        _isSoPackUploading.value = false
        _isFoUploading.value = false
        _filledOrders.value = emptyList()
        _filledOrdersError.value = null
        _orderMatchRuns.value = emptyList()
        _orderLifecycleList.value = emptyList()
        _paymentCollection.value = null
        _soPackAnalyze.value = null
        _soPackError.value = null
        _soPackFoPickPrompt.value = null
        soPackRawPayload = null
        _soReplaceConfirmPrompt.value = null
        _soSplitOrAdditionalPrompt.value = null
        soPackPendingMatchFoId = null
        clearFoUploadSession()
        clearOrderMatchDetail()
        clearFilledOrderDetail()
        // Resetting the signature matters here. Otherwise the next user's first refresh with
        // identical inputs would be skipped and show nothing.
        pendingSoJob?.cancel()
        pendingSoJob = null
        pendingSoLoadedForSignature = null
        _pendingSoBuckets.value = emptyList()
        _pendingSoError.value = null
        _isPendingSoLoading.value = false
    }
}
