package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.data.model.DocPreview
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import com.talterel.nexora20.util.withColdStartRetry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HopViewModel(internal val deps: NexoraViewModelDeps) {

    private val _selectedCustomer = MutableStateFlow<Customer?>(null)

    private val _docPreview = MutableStateFlow<DocPreview?>(null)

    private val _docPreviewError = MutableStateFlow<String?>(null)

    private val _isCustomerDetailLoading = MutableStateFlow(false)

    private val _isDocPreviewLoading = MutableStateFlow(false)

    fun openDocPreview(partyTxnId: Long?, sourceTxnId: Long?) {
        // Ids of zero or below count as absent, and only positive ids are sent with the request.
        val hasParty = partyTxnId != null && partyTxnId > 0L
        val hasSource = sourceTxnId != null && sourceTxnId > 0L
        if (!hasParty && !hasSource) {
            _docPreviewError.value = "Preview not available for this row"
            _docPreview.value = null
            return
        }
        deps.scope.launch {
            // The old preview and error are cleared first, so a stale result never shows next to
            // the new loading state.
            _isDocPreviewLoading.value = true
            _docPreviewError.value = null
            _docPreview.value = null
            try {
                // Returning from the launch still runs the finally block, so the loading flag is
                // reset even when there is no token.
                val token = deps.tokenManager.accessToken.first() ?: run {
                    _docPreviewError.value = "Not logged in"
                    return@launch
                }
                val res = deps.repository.getDocPreview(
                    token,
                    partyTxnId = partyTxnId?.takeIf { it > 0 },
                    sourceTxnId = sourceTxnId?.takeIf { it > 0 })
                if (res.isSuccessful) {
                    val body = res.body()
                    if (body != null && body.success && body.data != null) {
                        _docPreview.value = body.data
                    } else {
                        _docPreviewError.value = body?.error?.message ?: "Preview unavailable"
                    }
                } else {
                    _docPreviewError.value = "Preview error: ${res.code()}"
                }
            } catch (e: Exception) {
                Log.e("Hop", "Error fetching doc preview", e)
                _docPreviewError.value = e.message ?: "Preview failed"
            } finally {
                _isDocPreviewLoading.value = false
            }
        }
    }

    /**
     * This does not cancel a request already in flight, which can still fill the preview or error
     * afterwards.
     */
    fun clearDocPreview() {
        _docPreview.value = null
        _docPreviewError.value = null
        _isDocPreviewLoading.value = false
    }

    suspend fun downloadHopDocPdfBytes(partyTxnId: Long?, sourceTxnId: Long?): Pair<ByteArray, String> {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        val response = withColdStartRetry {
            deps.repository.downloadHopDocPdf(token, partyTxnId, sourceTxnId)
        }
        if (!response.isSuccessful) {
            val rawErr = deps.parseHttpErrorMessage(response.errorBody()?.string()).orEmpty()
            throw Exception(rawErr.ifBlank { plainHttpError("PDF download failed", response) })
        }
        val body = response.body() ?: throw Exception("Empty PDF from server")
        val bytes = body.bytes()
        // A zero-byte body is rejected the same way as a missing body.
        if (bytes.isEmpty()) throw Exception("Empty PDF from server")
        val cd =
            response.headers()["Content-Disposition"].orEmpty()
        // Prefer a plain filename ending in .pdf, then the UTF-8 encoded form, then a default.
        val fromStar = cd.substringAfter("filename*=UTF-8''", "").trim().takeIf { it.isNotBlank() }
        // The plain filename is used only if it ends in .pdf. Otherwise the starred UTF-8 value is
        // taken as-is, without percent-decoding, and "document.pdf" is the final fallback.
        val fromPlain = cd.substringAfter("filename=", "")
            .trim().trim('"', '\'').takeIf { it.isNotBlank() && it.endsWith(".pdf", ignoreCase = true) }
        val name =
            (fromPlain ?: fromStar ?: "document.pdf")
        return bytes to name
    }

    fun fetchCustomerDetail(id: String) {
        deps.scope.launch {
            _isCustomerDetailLoading.value = true
            try {
                // Without a token this returns silently and sets no error state.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.getCustomerDetail(id, token)
                if (response.isSuccessful) {
                    // A failed response, or one without data, leaves the previously selected
                    // customer in place.
                    response.body()?.data?.let { _selectedCustomer.value = it }
                }
            } catch (e: Exception) {
                Log.e("Hop", "Error fetching customer detail", e)
            } finally {
                _isCustomerDetailLoading.value = false
            }
        }
    }
}
