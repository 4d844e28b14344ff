package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.DistributorParty
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.MultipartBody
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    private val _distributors = MutableStateFlow<List<DistributorParty>>(emptyList())
    private val _retailers = MutableStateFlow<List<DistributorParty>>(emptyList())
    private var lastKnownPartyFingerprint: String? = null

    private val _dsrError = MutableStateFlow<String?>(null)

    private val _isDsrImporting = MutableStateFlow(false)

    fun importDsrExcel(filePart: MultipartBody.Part) {
        deps.scope.launch {
            _isDsrImporting.value = true
            _dsrError.value = null
            try {
                val accessToken = deps.tokenManager.accessToken.first()
                if (accessToken == null) {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val resp = deps.apiWithWakeRetry { deps.repository.importDsrExcel(accessToken, filePart) }
                val body = resp.body()
                // A 2xx reply whose body lacks success == true is treated as a failure.
                if (resp.isSuccessful && body?.success == true) {
                    val result = body.data
                    // Missing counts show as 0 rather than failing the message.
                    val imported = result?.imported ?: 0
                    val skipped = result?.skippedDuplicates ?: 0
                    val dates = result?.dateCount ?: 0
                    deps.showSnackbar(
                        if (skipped > 0)
                            "Imported $imported visit(s) across $dates day(s) · $skipped duplicate(s) skipped"
                        else
                            "Imported $imported visit(s) across $dates day(s)"
                    )
                    // Refresh today's visits, the drafts and the report tree
                    val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                    fetchDsrVisits(date = date)
                    fetchDsrDrafts()
                    fetchDsrReportTree()
                } else {
                    // Error text comes first from the body, then from the parsed error body, then
                    // a fixed message.
                    val msg = body?.error?.message
                        ?: deps.parseHttpErrorMessage(resp.errorBody()?.string()).orEmpty().ifBlank { "Unable to import DSR Excel" }
                    _dsrError.value = msg
                    deps.showSnackbar(msg)
                }
            } catch (e: Exception) {
                // This may be null when the exception carries no message.
                _dsrError.value = e.message
                deps.showSnackbar(e.message ?: "Unable to import DSR Excel")
                Log.e("BdOps", "importDsrExcel", e)
            } finally {
                // Runs on every exit, including the early "Not logged in" return, so the importing
                // flag never stays true.
                _isDsrImporting.value = false
            }
        }
    }

    /** Active workspace id string (from session or token manager fallback). */
    suspend fun currentWorkspaceId(): String {
        val session = deps.tokenManager.userSession.first()
        session?.workspaceId?.let { return it }
        return deps.tokenManager.workspaceId.first() ?: "default"
    }

    /** Pair of (userId, workspaceId) used as the party cache owner key, or null if not yet logged in. */
    suspend fun currentPartyCacheOwner(): Pair<Long, String>? {
        val session = deps.tokenManager.userSession.first() ?: return null
        // A null or non-positive userId counts as not logged in, so nothing is cached.
        val userId = session.userId?.takeIf { it > 0L } ?: return null
        // A blank session workspace falls back to the token manager's value (trimmed, empty
        // treated as absent), then to "default".
        val workspaceId = session.workspaceId?.takeIf { it.isNotBlank() }?.trim()
            ?: deps.tokenManager.workspaceId.first()?.trim()?.ifEmpty { null }
            ?: "default"
        return userId to workspaceId
    }

    /**
     * Saves the current in-memory party lists to the party master cache, then fetches
     * the server's current fingerprint and stores it.
     */
    fun persistPartyListsToDisk() {
        deps.scope.launch {
            val (userId, workspaceId) = currentPartyCacheOwner() ?: return@launch
            // Store whatever fingerprint we currently have; then fetch the server's current
            // fingerprint and store that instead.
            deps.partyMasterCache.save(
                userId,
                workspaceId,
                _distributors.value,
                _retailers.value,
                lastKnownPartyFingerprint,
            )
            // The lists are already saved above, so a failed fingerprint fetch still leaves them
            // on disk, tagged with the previous fingerprint.
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.repository.getPartyMasterSync(token)
                // A missing or blank fingerprint keeps the previous one in memory and on disk.
                val newFingerprint = resp.body()?.data?.fingerprint?.trim()?.takeIf { it.isNotEmpty() }
                if (newFingerprint != null) {
                    lastKnownPartyFingerprint = newFingerprint
                    deps.partyMasterCache.saveFingerprint(userId, workspaceId, newFingerprint)
                }
            } catch (e: Exception) {
                Log.w("AuthViewModel", "fingerprint refresh after write failed", e)
            }
        }
    }

}
