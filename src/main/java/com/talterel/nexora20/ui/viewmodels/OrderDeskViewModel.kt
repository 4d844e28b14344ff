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

/** Order desk / FO / SO / pending-SO / order-lifecycle state and flows. */
class OrderDeskViewModel(internal val deps: NexoraViewModelDeps) {

    // ── SO Pack Consolidate ──────────────────────────────────────────────────────
    internal val _soPackAnalyze = MutableStateFlow<SoPackAnalyzeData?>(null)
    /**
     * Each public StateFlow is a read-only view for the UI, while the matching internal
     * MutableStateFlow is the one that gets written.
     */
    val soPackAnalyze: StateFlow<SoPackAnalyzeData?> = _soPackAnalyze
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
    internal val _noSheetPrompt = MutableStateFlow<NoSheetPrompt?>(null)
    val noSheetPrompt: StateFlow<NoSheetPrompt?> = _noSheetPrompt

    // ── FILLED ORDER DETAIL ──────────────────────────────────────────────────────
    internal val _isFilledOrdersLoading = MutableStateFlow(false)
    val isFilledOrdersLoading: StateFlow<Boolean> = _isFilledOrdersLoading
    internal val _filledOrderDetail = MutableStateFlow<FilledOrderDetailResponse?>(null)
    val filledOrderDetail: StateFlow<FilledOrderDetailResponse?> = _filledOrderDetail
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
    private var foUploadBytes: ByteArray? = null
    /**
     * The upload session holds the raw file bytes until the session is cleared or replaced.
     */
    private var foUploadFilename: String? = null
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
    val pendingSoBuckets: StateFlow<List<PendingSoDistributorBucket>> = _pendingSoBuckets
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
    private var soPackRawPayload: JsonObject? = null
    private var pendingSoJob: Job? = null
    private var pendingSoLoadedForSignature: String? = null

}
