package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.ArticleMaster
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HopViewModel(
    internal val deps: NexoraViewModelDeps,
) {

    private val _hopModuleError = MutableStateFlow<String?>(null)

    private val _isHopModuleLoading = MutableStateFlow(false)

    /** Loads hop API inside a coroutine, passing the access token to [block]. */
    fun hopModuleLoad(
        showWakeUi: Boolean,
        block: suspend (token: String) -> Unit,
    ) {
        deps.scope.launch {
            _isHopModuleLoading.value = true
            _hopModuleError.value = null
            // Every exit from the try, including the early return for a missing token, clears the
            // loading flag in finally.
            try {
                val t = deps.tokenManager.accessToken.first()
                if (t == null) {
                    _hopModuleError.value = "Not logged in"
                    return@launch
                }
                block(t)
            } catch (e: Exception) {
                Log.e("Hop", "hopModuleLoad", e)
                _hopModuleError.value = e.message ?: "Load failed"
            } finally {
                _isHopModuleLoading.value = false
            }
        }
    }

    // ── Articles ──────────────────────────────────────────

    private val _articles = MutableStateFlow<List<ArticleMaster>>(emptyList())

    private val _articlesCanEdit = MutableStateFlow(true)

    private val _isArticlesLoading = MutableStateFlow(false)

    private val _articlesError = MutableStateFlow<String?>(null)

    fun fetchArticles() {
        deps.scope.launch {
            _isArticlesLoading.value = true
            _articlesError.value = null
            val uid = deps.snapshotUserId()
            // The cache is read only while nothing is shown, so an older saved copy never
            // overwrites a list already on screen; a null user id skips it.
            if (uid != null && _articles.value.isEmpty()) {
                val cached = withContext(Dispatchers.IO) { MasterCacheStore.loadArticles(deps.appContext, uid) }
                if (cached != null && cached.isNotEmpty()) {
                    _articles.value = cached
                    if (!deps.isOnline()) deps.refreshOfflineNotice(true)
                }
            }
            // When offline, a cached list counts as success with no error. The loading flag is
            // reset by hand because this return happens before the try/finally.
            if (!deps.isOnline()) {
                if (_articles.value.isEmpty()) {
                    _articlesError.value = "No network — open Article Master once on Wi‑Fi to save a copy."
                    deps.refreshOfflineNotice(false)
                }
                _isArticlesLoading.value = false
                return@launch
            }
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    if (_articles.value.isEmpty()) _articlesError.value = "Not logged in"
                    return@launch
                }
                val response = deps.apiWithWakeRetry(showWakeUi = false) { articlesResponse(token) }
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body == null) {
                        if (_articles.value.isEmpty()) {
                            _articlesError.value =
                                plainHttpError("Articles: empty/parse error", response)
                        }
                        Log.e("Hop", "Articles body null HTTP ${response.code()}")
                    } else {
                        val list = body.articles ?: emptyList()
                        _articles.value = list
                        // A missing canEdit flag allows editing; only an explicit false turns it
                        // off.
                        _articlesCanEdit.value = body.canEdit != false
                        if (uid != null) {
                            withContext(Dispatchers.IO) { MasterCacheStore.saveArticles(deps.appContext, uid, list) }
                        }
                        deps.clearOfflineNoticeIfOnline()
                        // An empty catalog still replaces the list and is cached, but the error
                        // text explains it.
                        if (list.isEmpty()) {
                            _articlesError.value =
                                "Server catalog empty for this account (count=0). " +
                                    "Open desktop Nexora with the same login on Render and upload Article Master — " +
                                    "local PC DB is separate from the phone server."
                        }
                    }
                } else {
                    // The error body is cut to 200 characters before the session checks and
                    // logging.
                    val err = response.errorBody()?.string()?.take(200)
                    // A dead session sets the error and marks the session expired even when a list
                    // is shown; other HTTP failures stay silent if data is already visible.
                    if (deps.isSessionDead(response.code(), err)) {
                        _articlesError.value = deps.authFailureMessage(response.code(), err)
                        deps.markSessionExpired()
                    } else if (_articles.value.isEmpty()) {
                        _articlesError.value = deps.friendlyHttpError("Articles", response.code(), err)
                    }
                    Log.e("Hop", "Articles HTTP ${response.code()} $err")
                }
            } catch (e: Exception) {
                // A thrown failure with a list already shown keeps that list and raises the
                // offline notice instead of an error.
                if (_articles.value.isEmpty()) {
                    _articlesError.value = e.message ?: "Failed to load articles"
                } else {
                    deps.refreshOfflineNotice(true)
                }
                Log.e("Hop", "Error fetching articles", e)
            } finally {
                _isArticlesLoading.value = false
            }
        }
    }

    // ── Manual Art. Master entry ──

    private val _manualAmError = MutableStateFlow<String?>(null)

    fun clearManualAmError() { _manualAmError.value = null }

}
