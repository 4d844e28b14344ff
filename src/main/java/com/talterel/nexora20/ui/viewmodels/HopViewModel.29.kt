package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.google.gson.Gson
import com.talterel.nexora20.data.model.AmUploadPrompt
import com.talterel.nexora20.data.model.ArticleMasterUploadResponse
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class HopViewModel(
    internal val deps: NexoraViewModelDeps
) {
    /**
     * Upload session state. Every terminal path clears it; only the two prompt paths keep it for a
     * follow-up call.
     */
    private var amUploadBytes: ByteArray? = null
    private var amUploadFilename: String? = null
    private var amUploadCategory: String? = null
    private var amUploadSeasonTag: String? = null
    /** JSON string sent as the conflict_resolutions form field. */
    private var amConflictResolutionsJson: String? = null

    private val _isAmUploading = MutableStateFlow(false)
    private val _amUploadPrompt = MutableStateFlow<AmUploadPrompt?>(null)

    /** Uploads the selected Article Master file as a multipart form and handles the confirmation or conflict response. */
    fun continueArticleMasterUpload() {
        // Snapshots the file before launching, because clearAmUploadSession on another path may
        // null these fields while the coroutine runs.
        val bytes = amUploadBytes
        val name = amUploadFilename
        if (bytes == null || name.isNullOrBlank()) {
            deps.showSnackbar("No file selected")
            clearAmUploadSession()
            return
        }
        deps.scope.launch {
            _isAmUploading.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    clearAmUploadSession()
                    return@launch
                }
                // The match ignores case, and any name not ending in .xls is sent with the .xlsx
                // type.
                val mime = if (name.endsWith(".xls", true)) {
                    "application/vnd.ms-excel"
                } else {
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                }
                val filePart = MultipartBody.Part.createFormData(
                    "file",
                    name,
                    bytes.toRequestBody(mime.toMediaTypeOrNull())
                )
                // Blank values are left out, so the server gets no field rather than an empty one.
                val textParts = buildMap {
                    amUploadCategory?.takeIf { it.isNotBlank() }?.let { put("confirmed_category", foPlainPart(it)) }
                    amUploadSeasonTag?.takeIf { it.isNotBlank() }?.let { put("season_tag", foPlainPart(it)) }
                    amConflictResolutionsJson?.takeIf { it.isNotBlank() }?.let {
                        put("conflict_resolutions", foPlainPart(it))
                    }
                }
                val res = deps.apiWithWakeRetry {
                    uploadResponse(token, filePart, textParts)
                }
                if (!res.isSuccessful) {
                    // The body is cut to 400 chars, so a longer JSON error fails to parse and the
                    // raw text is shown instead.
                    val errBody = res.errorBody()?.string()?.take(400)
                    val parsed = runCatching {
                        Gson().fromJson(errBody, ArticleMasterUploadResponse::class.java)
                    }.getOrNull()
                    val msg = parsed?.error ?: parsed?.message
                    ?: errBody.takeIf { !it.isNullOrBlank() }
                    ?: plainHttpError("Upload failed", res)
                    deps.showSnackbar(msg)
                    clearAmUploadSession()
                    return@launch
                }
                val body = res.body()
                if (body == null) {
                    deps.showSnackbar("Empty upload response")
                    clearAmUploadSession()
                    return@launch
                }
                // An error field fails the upload even on an HTTP success.
                if (!body.error.isNullOrBlank()) {
                    deps.showSnackbar(body.error)
                    clearAmUploadSession()
                    return@launch
                }
                // A missing status counts as success.
                when (body.status) {
                    "success", null -> { /* fall through to success snackbar below */ }
                    "confirmation_required" -> {
                        // Returns without clearing the session, so the next call resends the same
                        // bytes together with the confirmed category or season tag. Breakdown
                        // counts sort ascending, e.g. {Bed=3, Sofa=1} gives "Sofa 1 · Bed 3".
                        _amUploadPrompt.value = AmUploadPrompt.ConfirmCategorySeason(
                            detectedCategory = body.detectedCategory ?: "Bed",
                            articleCount = body.articleCount ?: 0,
                            breakdownText = body.breakdownText ?: body.categoryBreakdown
                                ?.entries
                                ?.sortedBy { it.value }
                                ?.joinToString(" · ") { "${it.key} ${it.value}" }
                                ?.takeIf { it.isNotBlank() }
                                ?: "—",
                            suggestedSeasonTag = (body.suggestedSeasonTag ?: body.seasonTag)
                                ?.trim()?.takeIf { it.isNotEmpty() }
                        )
                        return@launch
                    }
                    "price_mismatch_confirmation_required" -> {
                        val list = body.conflicts ?: emptyList()
                        // With no conflicts there is nothing to resolve, so the session is dropped
                        // rather than showing an empty prompt.
                        if (list.isEmpty()) {
                            deps.showSnackbar(body.message ?: "No conflicts returned")
                            clearAmUploadSession()
                            return@launch
                        }
                        // Keeps the session for the same reason; the next call adds the
                        // conflict_resolutions field.
                        _amUploadPrompt.value = AmUploadPrompt.ResolveConflicts(
                            message = body.message ?: "${list.size} item(s) need review",
                            conflicts = list,
                            created = body.created ?: 0,
                            updated = body.updated ?: 0,
                            skipped = body.skipped ?: 0
                        )
                        return@launch
                    }
                    else -> {
                        deps.showSnackbar(body.message ?: "Unexpected upload status: ${body.status}")
                        clearAmUploadSession()
                        return@launch
                    }
                }
                val statLine = formatAmUploadSuccess(body)
                val dupsLeft = body.duplicateGroupsRemaining ?: 0
                val reviewCnt = body.needsManualReview?.size ?: 0
                // With 2 needing review and 1 duplicate group, this gives "<stats> · 2 need review
                // · 1 duplicate group(s) left".
                deps.showSnackbar(buildString {
                    append(statLine)
                    if (reviewCnt > 0) append(" · $reviewCnt need review")
                    if (dupsLeft > 0) {
                        append(" · $dupsLeft duplicate group(s) left")
                    }
                })
                clearAmUploadSession()
                fetchArticles()
            } catch (e: Exception) {
                Log.e("Hop", "continueArticleMasterUpload", e)
                deps.showSnackbar(e.message ?: "Article Master upload failed")
                clearAmUploadSession()
            } finally {
                // Runs on every exit, including the early returns, so the flag never stays true.
                _isAmUploading.value = false
            }
        }
    }

}
