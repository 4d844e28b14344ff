package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class BdOperationsViewModel(
    private val deps: NexoraViewModelDeps
) {
    private val _isPartyMasterIoBusy = MutableStateFlow(false)

    /**
     * Deletes a distributor or retailer; on success removes it locally
     * and clears the party 360 view.
     */
    fun deleteParty(kind: String, id: Long, onSuccess: () -> Unit = {}) {
        deps.scope.launch {
            try {
                val appDeps = getDeps()
                val token = appDeps.tokenManager.accessToken.first()
                if (token == null) {
                    getDeps().showSnackbar("Not logged in"); return@launch
                }
                // Lowercasing lets "Retailer" and "retailer" both match. Any other kind is
                // rejected before a request is sent.
                val k = kind.lowercase()
                val resp = when (k) {
                    "distributor" -> appDeps.repository.deleteMasterDistributor(token, id)
                    "retailer" -> appDeps.repository.deleteMasterRetailer(token, id)
                    else -> { getDeps().showSnackbar("Unknown party type"); return@launch }
                    }
                val body = resp.body()
                // A successful HTTP status with an empty body still counts as a deletion; only an
                // explicit success=false in a returned body is treated as failure.
                if (resp.isSuccessful && (body == null || body.success)) {
                    removePartyLocal(kind, id)
                    clearParty360()
                    appDeps.showSnackbar(if (k == "retailer") "Retailer deleted" else "Distributor deleted")
                    onSuccess()
                } else {
                    appDeps.showSnackbar(body?.error?.message ?: "Delete failed: ${resp.code()}")
                }
            } catch (e: Exception) {
                getDeps().showSnackbar(e.message ?: "Delete failed")
                Log.e("BdOps", "deleteParty", e)
            }
        }
    }


    /**
     * Uploads a distributor or retailer spreadsheet and reports the inserted,
     * updated and skipped row counts.
     */
    fun bulkUploadPartyMaster(kind: String, bytes: ByteArray, filename: String) {
        deps.scope.launch {
            _isPartyMasterIoBusy.value = true
            try {
                val appDeps = getDeps()
                val token = appDeps.tokenManager.accessToken.first()
                if (token == null) return@launch
                val fn = filename.ifBlank {
                    if (kind == "retailer") "retailers.xlsx" else "distributors.xlsx"
                }
                val req = bytes.toRequestBody(
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".toMediaTypeOrNull()
                )
                val part = MultipartBody.Part.createFormData("file", fn, req)
                // Matched case-insensitively. Any kind other than retailer or retailers, including
                // an unknown one, goes to the distributor upload.
                val resp = when (kind.lowercase()) {
                    "retailer", "retailers" -> appDeps.apiWithWakeRetry {
                        uploadRetailerFile(token, part)
                    }
                    else -> appDeps.apiWithWakeRetry {
                        uploadDistributorFile(token, part)
                    }
                }
                val body = resp.body()
                val d = body?.data
                // Unlike deleteParty, a missing body counts as failure here: success must be
                // explicitly true.
                if (resp.isSuccessful && body?.success == true) {
                    fetchDistributors(true)
                    val sb = StringBuilder("Upload done")
                    d?.inserted?.let { sb.append(" · +$it") }
                    // Inserted is always shown when present, even at zero; updated and skipped
                    // appear only when positive. For example, 5 inserted, 2 updated and 0 skipped
                    // gives "Upload done · +5 · ~2 upd".
                    d?.updated?.takeIf { it > 0 }?.let { sb.append(" · ~$it upd") }
                    d?.skipped?.takeIf { it > 0 }?.let { sb.append(" · $it skip") }
                    getDeps().showSnackbar(sb.toString())
                } else {
                    appDeps.showSnackbar(
                        body?.error?.message ?: "Bulk upload failed: ${resp.code()}"
                    )
                }
            } catch (e: Exception) {
                Log.e("BdOps", "bulkUploadPartyMaster", e)
                getDeps().showSnackbar(e.message ?: "Bulk upload failed")
            } finally {
                // Runs on every exit, including the silent return when there is no token, so the
                // busy flag cannot stay stuck at true.
                _isPartyMasterIoBusy.value = false
            }
        }
    }

    companion object
}
