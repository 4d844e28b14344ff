package com.talterel.nexora20.ui.viewmodels

import com.google.gson.Gson
import com.talterel.nexora20.data.model.AmUploadPrompt
import com.talterel.nexora20.data.model.ArticleMaster
import com.talterel.nexora20.data.model.ArticleMasterManualCreateRequest
import com.talterel.nexora20.data.model.ArticleMasterUploadResponse
import com.talterel.nexora20.data.model.ArticlePriceHistoryEntry
import com.talterel.nexora20.data.model.ArticleSeasonSnapshot
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HopViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    private val _isManualAmSaving = MutableStateFlow(false)
    private val _manualAmError = MutableStateFlow<String?>(null)

    fun createManualArticle(
        request: ArticleMasterManualCreateRequest,
        onDone: (Boolean) -> Unit,
    ) {
        deps.scope.launch {
            _isManualAmSaving.value = true
            _manualAmError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                // Without a token the save fails here and no request is sent.
                if (token == null) {
                    _manualAmError.value = "Not logged in"
                    onDone(false)
                    return@launch
                }
                val response = deps.apiWithWakeRetry { deps.api.manualArticleCreateCall(token, request) }
                if (!response.isSuccessful) {
                    // The error body is capped at 300 characters before it reaches the message.
                    val err = response.errorBody()?.string()?.take(300)
                    _manualAmError.value = deps.friendlyHttpError("Article save", response.code(), err)
                    onDone(false)
                    return@launch
                }
                val body = response.body()
                // A save counts as successful only when the body carries an article; a missing or
                // false created flag is reported as an update.
                if (body?.article != null) {
                    fetchArticles()
                    deps.showSnackbar(if (body.created == true) "Article added to catalog" else "Article updated in catalog")
                    onDone(true)
                } else {
                    _manualAmError.value = body?.error ?: "Save failed"
                    onDone(false)
                }
            } catch (e: Exception) {
                _manualAmError.value = e.message ?: "Save failed"
                onDone(false)
            } finally {
                // Runs on every exit, including the early returns and exceptions, so the saving
                // flag never stays set.
                _isManualAmSaving.value = false
            }
        }
    }

    private val _selectedArticle = MutableStateFlow<ArticleMaster?>(null)

    private val _articlePriceHistory = MutableStateFlow<List<ArticlePriceHistoryEntry>>(emptyList())

    private val _articleSeasonSnapshots = MutableStateFlow<List<ArticleSeasonSnapshot>>(emptyList())

    private val _isArticleDetailLoading = MutableStateFlow(false)

    private val _articleDetailError = MutableStateFlow<String?>(null)

    /** Opens Article Details for the given article by its id. */
    fun openArticleDetail(article: ArticleMaster) {
        val id = article.id
        // Without an id the selection is cleared rather than left showing an earlier article.
        if (id == null) {
            _articleDetailError.value = "Invalid article"
            _selectedArticle.value = null
            return
        }
        openArticleById(id)
    }

    fun clearArticleDetail() {
        _selectedArticle.value = null
        _articlePriceHistory.value = emptyList()
        _articleSeasonSnapshots.value = emptyList()
        _articleDetailError.value = null
        _isArticleDetailLoading.value = false
    }

    private val _amUploadPrompt = MutableStateFlow<AmUploadPrompt?>(null)

    private var amUploadBytes: ByteArray? = null

    private var amUploadFilename: String? = null

    private var amUploadCategory: String? = null

    private var amUploadSeasonTag: String? = null

    private var amConflictResolutionsJson: String? = null

    /** Start Article Master upload flow. */
    fun startArticleMasterUpload(bytes: ByteArray, filename: String) {
        // Clears every choice from an earlier session so a new file never reuses its category,
        // season tag or conflict resolutions.
        amUploadBytes = bytes
        amUploadFilename = filename.ifBlank { "article_master.xlsx" }
        amUploadCategory = null
        amUploadSeasonTag = null
        amConflictResolutionsJson = null
        _amUploadPrompt.value = null
        continueArticleMasterUpload()
    }

    fun confirmAmUploadCategory(category: String, seasonTag: String?) {
        val cleanMode = category.trim()
        // A blank category leaves the prompt and session untouched.
        if (cleanMode.isEmpty()) {
            deps.showSnackbar("Pick AUTO or a category")
            return
        }
        amUploadCategory = cleanMode
        // Normalizes the tag: blank becomes null, otherwise uppercase with whitespace runs turned
        // into dashes and repeated dashes collapsed, so " a - b " becomes "A-B".
        amUploadSeasonTag = seasonTag?.trim()?.ifEmpty { null }?.uppercase()?.replace(Regex("\\s+"), "-")?.replace(Regex("-{2,}"), "-")
        _amUploadPrompt.value = null
        continueArticleMasterUpload()
    }

    fun applyAmConflictResolutions(resolutions: Map<String, String>) {
        // An empty map is rejected, but a non-empty one is not checked against the conflicts.
        if (resolutions.isEmpty()) {
            deps.showSnackbar("Resolve all conflicts first")
            return
        }
        amConflictResolutionsJson = Gson().toJson(resolutions)
        _amUploadPrompt.value = null
        continueArticleMasterUpload()
    }

    fun cancelAmUpload() {
        clearAmUploadSession()
        deps.showSnackbar("Article Master upload cancelled")
    }

    fun formatAmUploadSuccess(body: ArticleMasterUploadResponse): String {
        // A non-blank server message always wins over the counts.
        body.message?.takeIf { it.isNotBlank() }?.let { return it }
        val created = body.created ?: 0
        val updated = body.updated ?: 0
        val skipped = body.skipped ?: 0
        // Only one count is reported, with created taking precedence over updated and updated over
        // skipped.
        return when {
            created > 0 -> "Successfully added $created item(s)."
            updated > 0 -> "Successfully updated $updated item(s)."
            skipped > 0 -> "0 items updated — items already in Article Master."
            else -> "Upload complete."
        }
    }

}
