package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.HopExpenseCategory
import com.talterel.nexora20.data.model.HopOpenBill
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class HopViewModel(private val deps: NexoraViewModelDeps) {

    /** Reopens a cheque and refreshes the bank accounts on success. */
    suspend fun reopenHopCheque(id: Long): Boolean {
        // Reads the current access token once; with no token it throws before any request is sent.
        val token = deps.tokenManager.getAccessToken().first()
            ?: throw Exception("Not logged in")
        val r = deps.repository.hopReopenCheque(token, id)
        // Here success must be explicitly true, so a successful HTTP response with no body is
        // treated as a failure, unlike the loaders below.
        if (r.isSuccessful && r.body()?.success == true) {
            // The bank accounts are refreshed before true is returned.
            fetchHopBankAccounts(false)
            return true
        } else {
            // The server's error message is preferred, and plainHttpError is the fallback when the
            // body carries none.
            throw Exception(r.body()?.error?.message ?: plainHttpError("Reopen cheque failed", r))
        }
    }

    /** Open bills for a party. */
    suspend fun loadHopOpenBills(paymentType: Int, partyType: String, partyId: Long): List<HopOpenBill> {
        val token = deps.tokenManager.getAccessToken().first()
            ?: throw Exception("Not logged in")
        val r = deps.repository.hopOpenBills(token, paymentType, partyType, partyId)
        // A successful response without a body counts as success.
        if (r.isSuccessful && r.body()?.success != false) {
            // A missing data or bills field yields an empty list, the same as having no open
            // bills.
            return r.body()?.data?.bills ?: emptyList()
        } else {
            throw Exception(r.body()?.error?.message ?: plainHttpError("Open bills failed", r))
        }
    }

    /** Expense categories for an optional kind. */
    suspend fun loadHopExpenseCategories(kind: String? = null): List<HopExpenseCategory> {
        val token = deps.tokenManager.getAccessToken().first()
            ?: throw Exception("Not logged in")
        val r = deps.repository.hopExpenseCategories(token, kind)
        if (r.isSuccessful && r.body()?.success != false) {
            return r.body()?.data?.categories ?: emptyList()
        } else {
            throw Exception(r.body()?.error?.message ?: plainHttpError("Categories failed", r))
        }
    }

    /** Converts a draft transaction to another type. */
    suspend fun hopConvertDraft(fromTxnId: Long, toType: Int): Map<String, Any?> {
        val token = deps.tokenManager.getAccessToken().first()
            ?: throw Exception("Not logged in")
        val r = deps.repository.hopConvertDraft(token, fromTxnId, toType)
        if (r.isSuccessful && r.body()?.success != false) {
            return r.body()?.data ?: emptyMap()
        } else {
            throw Exception(r.body()?.error?.message ?: plainHttpError("Convert failed", r))
        }
    }

    /** Uploads bill bytes as a multipart file and returns the fields read from it. */
    suspend fun hopAiReadBillBytes(bytes: ByteArray, filename: String, mime: String): Map<String, Any?> {
        val token = deps.tokenManager.getAccessToken().first()
            ?: throw Exception("Not logged in")
        // A malformed mime gives null, and the file is then sent without a content type.
        val media = mime.toMediaTypeOrNull()
        val rb = bytes.toRequestBody(media)
        // The bytes go in a form part named file, under the filename given.
        val part = MultipartBody.Part.createFormData("file", filename, rb)
        val r = deps.repository.hopAiReadBill(token, part)
        if (r.isSuccessful && r.body()?.success != false) {
            return r.body()?.data ?: emptyMap()
        } else {
            throw Exception(r.body()?.error?.message ?: plainHttpError("Bill read failed", r))
        }
    }
}
