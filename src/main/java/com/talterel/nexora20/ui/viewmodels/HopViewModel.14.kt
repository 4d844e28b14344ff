package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.HopCreateDocumentData
import com.talterel.nexora20.data.model.HopCreateDocumentRequest
import com.talterel.nexora20.data.model.HopPartyDocumentEditData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import com.talterel.nexora20.util.withColdStartRetry
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.first

class HopViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    // Revision recorded when a document is fetched for editing. Sent back on an update
    // where the request carries no expected revision; cleared on a successful update.
    private val openedRevision = ConcurrentHashMap<Long, Long>()

    /** Creates a HOP record-only document. Returns null when there is no access token. */
    suspend fun createHopDocument(
        request: HopCreateDocumentRequest
    ): HopCreateDocumentData? {
        // A missing token returns null without a network call. Failures throw instead.
        val token = deps.tokenManager.accessToken.first() ?: return null
        // Cold-start retry around the submit.
        val resp = withColdStartRetry { deps.repository.createHopPartyDocument(token, request) }
        val body = resp.body()
        // The body's success flag is checked as well as the HTTP status. The server's error
        // message takes precedence over the HTTP fallback text.
        if (!resp.isSuccessful || body == null || !body.success || body.data == null) {
            throw Exception(body?.error?.message ?: plainHttpError("Save failed", resp))
        }
        return body.data
    }

    /**
     * Fetches a HOP party document for editing. Returns null when there is no access token
     * or the response is unsuccessful.
     */
    suspend fun fetchHopPartyDocument(partyTxnId: Long): HopPartyDocumentEditData? {
        val token = deps.tokenManager.accessToken.first() ?: return null
        val resp = withColdStartRetry { deps.repository.getHopPartyDocument(token, partyTxnId) }
        val body = resp.body()
        // A success with no data returns null, the same as a failed call. A later fetch overwrites
        // the stored revision.
        val data = if (!resp.isSuccessful || body == null || !body.success) null else body.data
        // Remember the revision we opened this document at so the next save can detect a stale edit.
        data?.revision?.let { openedRevision[partyTxnId] = it }
        return data
    }

    /**
     * Submits a modified HOP record-only document. Mirrors
     * [createHopDocument] in shape and error handling.
     */
    suspend fun updateHopDocument(
        partyTxnId: Long,
        request: HopCreateDocumentRequest,
    ): HopCreateDocumentData? {
        val token = deps.tokenManager.accessToken.first() ?: return null
        // Cold-start retry around the submit.
        val resp = withColdStartRetry {
            // Attach the revision we opened at (optimistic lock) if the caller didn't supply one.
            val withRevision = if (request.expectedRevision != null) request
                else request.copy(expectedRevision = openedRevision[partyTxnId])
            // The lookup runs inside the retry block, so every attempt reads the current stored
            // revision. It sends null when this document was never fetched or was already saved.
            deps.repository.updateHopPartyDocument(token, partyTxnId, withRevision)
        }
        val body = resp.body()
        if (!resp.isSuccessful || body == null || !body.success || body.data == null) {
            throw Exception(body?.error?.message ?: plainHttpError("Update failed", resp))
        }
        // Removal happens only after a confirmed save, so a failed update keeps the revision for
        // the next attempt. A later update without a fresh fetch then sends no expected revision.
        openedRevision.remove(partyTxnId)   // saved — clear the opened revision token
        return body.data
    }

}
