package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ArticleMaster
import com.talterel.nexora20.data.model.AskNexoraTurn
import com.talterel.nexora20.data.model.GlobalSearchResults
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HopViewModel internal constructor(
    internal val deps: NexoraViewModelDeps
) {

    // Global search (debounced).
    private val _globalSearchQuery = MutableStateFlow("")
    private val _globalSearchResults = MutableStateFlow(GlobalSearchResults())
    private val _isGlobalSearching = MutableStateFlow(false)
    private val _globalSearchError = MutableStateFlow<String?>(null)

    // Selected article detail
    private val _selectedArticle = MutableStateFlow<ArticleMaster?>(null)
    private val _articleDetailError = MutableStateFlow<String?>(null)

    // Ask Nexora conversation; the last answered query is sent as follow-up context.
    private val _askNexoraTurns = MutableStateFlow<List<AskNexoraTurn>>(emptyList())
    private val _isAskNexoraLoading = MutableStateFlow(false)
    private val _askNexoraError = MutableStateFlow<String?>(null)
    private var askNexoraSeq = 0L
    private var lastAskNexoraQuery: String? = null

    private var globalSearchJob: Job? = null

    /**
     * Debounced global search (320 ms) for queries of two or more characters.
     */
    fun setGlobalSearchQuery(query: String) {
        _globalSearchQuery.value = query
        // Cancelling the pending job means only the latest query reaches the network; keystrokes
        // inside the 320 ms window never send a request.
        globalSearchJob?.cancel()
        val q = query.trim()
        // The length check runs on the trimmed text, so "a " counts as one character and clears
        // results instead of searching.
        if (q.length < 2) {
            _globalSearchResults.value = GlobalSearchResults()
            _isGlobalSearching.value = false
            _globalSearchError.value = null
            return
        }
        globalSearchJob = deps.scope.launch {
            delay(320L)
            // The loading flag is raised only after the debounce, so typing quickly never shows a
            // spinner.
            _isGlobalSearching.value = true
            _globalSearchError.value = null
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    _globalSearchError.value = "Not signed in"
                    return@launch
                }
                val resp = deps.apiWithWakeRetry { globalSearchResponse(token, q) }
                val body = resp.body()
                if (resp.isSuccessful) {
                    // A body error counts as a failure only when no results came back; results
                    // that arrive alongside an error are still shown.
                    if (body?.error != null && body.results == null) {
                        _globalSearchError.value = body.error.message ?: "Search failed"
                        _globalSearchResults.value = GlobalSearchResults()
                    } else {
                        _globalSearchResults.value = body?.results ?: GlobalSearchResults()
                    }
                } else {
                    _globalSearchError.value = "Search error: ${resp.code()}"
                    _globalSearchResults.value = GlobalSearchResults()
                }
            } catch (e: Exception) {
                _globalSearchError.value = e.message ?: "Search failed"
                _globalSearchResults.value = GlobalSearchResults()
            } finally {
                _isGlobalSearching.value = false
            }
        }
    }

    fun clearGlobalSearch() {
        globalSearchJob?.cancel()
        _globalSearchQuery.value = ""
        _globalSearchResults.value = GlobalSearchResults()
        _isGlobalSearching.value = false
        _globalSearchError.value = null
    }

    /**
     * The turn counter is not reset, so turn ids stay unique across cleared conversations.
     */
    fun clearAskNexora() {
        _askNexoraTurns.value = emptyList()
        _askNexoraError.value = null
        _isAskNexoraLoading.value = false
        lastAskNexoraQuery = null
    }

    /**
     * Sends [rawQuery] to Ask Nexora and appends the user turn and the answer turn.
     * [viaVoice] is passed to the request and stored on both turns.
     */
    fun askNexora(rawQuery: String, viaVoice: Boolean = false) {
        val q = rawQuery.trim()
        if (q.isBlank()) return
        // User and answer turns draw from one counter, so the first exchange gets ids 1 and 2.
        askNexoraSeq += 1L
        val uid = askNexoraSeq
        _askNexoraTurns.value = _askNexoraTurns.value + AskNexoraTurn(
            id = uid,
            role = "user",
            text = q,
            postedViaVoice = viaVoice
        )
        _askNexoraError.value = null
        deps.scope.launch {
            _isAskNexoraLoading.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    _askNexoraError.value = "Not signed in"
                    return@launch
                }
                // The context is the previous answered query, read before this request is sent.
                val ctx = lastAskNexoraQuery
                val response = deps.apiWithWakeRetry(allow401Retry = true) {
                    askNexoraResponse(token, q, ctx, viaVoice)
                }
                if (!response.isSuccessful) {
                    _askNexoraError.value = "Ask Nexora error: ${response.code()}"
                    return@launch
                }
                val body = response.body()
                // Fallback order: a non-blank answer, then a non-blank error text, then the fixed
                // placeholder.
                val ans = body?.answer?.takeIf { it.isNotBlank() }
                    ?: body?.error?.takeIf { it.isNotBlank() }
                    ?: "Nexora: No answer."
                // The context advances only after a successful response, so failed or signed-out
                // asks never become follow-up context.
                lastAskNexoraQuery = q
                askNexoraSeq += 1L
                val nxId = askNexoraSeq
                // Each optional payload is kept only when it carries its key field (action id,
                // phone, "page", "key", "id"); otherwise it is stored as null.
                _askNexoraTurns.value = _askNexoraTurns.value + AskNexoraTurn(
                    id = nxId,
                    role = "nexora",
                    text = ans,
                    isAi = body?.intent?.startsWith("ai_") == true,
                    postedViaVoice = viaVoice,
                    action = body?.action?.takeIf { it.id != null },
                    deviceAction = body?.deviceAction?.takeIf { !it.phone.isNullOrBlank() },
                    show = body?.show?.takeIf { el -> el.isJsonObject && el.asJsonObject.has("page") }?.asJsonObject,
                    download = body?.download?.takeIf { el -> el.isJsonObject && el.asJsonObject.has("key") }?.asJsonObject,
                    bill = body?.bill?.takeIf { el -> el.isJsonObject && el.asJsonObject.has("id") }?.asJsonObject
                )
            } catch (e: Exception) {
                _askNexoraError.value = e.message ?: "Ask Nexora failed"
            } finally {
                _isAskNexoraLoading.value = false
            }
        }
    }

    fun clearSelectedArticle() {
        _selectedArticle.value = null
        _articleDetailError.value = null
    }
}
