package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.ArticleMaster
import com.talterel.nexora20.data.model.ArticlePriceHistoryEntry
import com.talterel.nexora20.data.model.ArticleSeasonSnapshot
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HopViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    private val _articles = MutableStateFlow<List<ArticleMaster>>(emptyList())
    private val _selectedArticle = MutableStateFlow<ArticleMaster?>(null)
    private val _articlePriceHistory = MutableStateFlow<List<ArticlePriceHistoryEntry>>(emptyList())
    private val _articleSeasonSnapshots = MutableStateFlow<List<ArticleSeasonSnapshot>>(emptyList())
    private val _isArticleDetailLoading = MutableStateFlow(false)
    private val _articleDetailError = MutableStateFlow<String?>(null)

    /** Loads article detail (uses list cache on 403 when possible). */
    fun openArticleById(articleId: Long) {
        deps.scope.launch {
            val fromList = _articles.value.firstOrNull { it.id == articleId }
            _selectedArticle.value = fromList
            // Clears the previous article's history, snapshots and error so they never show under
            // this id.
            _articlePriceHistory.value = emptyList()
            _articleSeasonSnapshots.value = emptyList()
            _articleDetailError.value = null
            // The spinner shows only when the list cache has no row for this id; a cached row is
            // displayed at once while the fetch runs.
            if (fromList == null) _isArticleDetailLoading.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _articleDetailError.value = "Not logged in"
                    return@launch
                }
                val articleRes = deps.apiWithWakeRetry { deps.repository.getArticle(token, articleId) }
                if (articleRes.isSuccessful) {
                    val a = articleRes.body()?.article
                    if (a != null) {
                        _selectedArticle.value = a
                        // Fetched only after the article succeeds. A failure here leaves the list
                        // empty without setting an error.
                        val historyRes = deps.repository.getArticlePriceHistory(token, articleId)
                        if (historyRes.isSuccessful) {
                            _articlePriceHistory.value = (historyRes.body()?.history ?: emptyList()).take(ARTICLE_DETAIL_MAX_HISTORY)
                        }
                        val snapshotRes = deps.repository.getArticlePriceSeasons(token, articleId)
                        if (snapshotRes.isSuccessful) {
                            // Keeps the tail. For example, 5 snapshots leaves the last 3, while
                            // history keeps its first 3.
                            _articleSeasonSnapshots.value = (snapshotRes.body()?.snapshots ?: emptyList()).takeLast(ARTICLE_DETAIL_MAX_SEASON_SNAPSHOTS)
                        }
                    } else if (_selectedArticle.value == null) {
                        _articleDetailError.value = articleRes.body()?.error ?: "Article not found"
                    }
                } else if (articleRes.code() == 403 && _selectedArticle.value != null) {
                    Log.w("AuthViewModel", "Article detail 403, using list cache for $articleId")
                } else {
                    _articleDetailError.value = "Article error: ${articleRes.code()}"
                }
            } catch (e: Exception) {
                // Errors surface only when nothing is displayed, so a failed refresh never hides a
                // cached article.
                if (_selectedArticle.value == null) _articleDetailError.value = e.message ?: "Failed to load article"
                Log.e(TAG, "openArticleById", e)
            } finally {
                // Runs on the early return for a missing token too, so the spinner always clears.
                _isArticleDetailLoading.value = false
            }
        }
    }

    companion object {
        private const val TAG = "Hop"
        /** At most this many price history points. */
        private const val ARTICLE_DETAIL_MAX_HISTORY = 3
        /** Only this many of the latest season snapshots. */
        private const val ARTICLE_DETAIL_MAX_SEASON_SNAPSHOTS = 3
    }
}
