package com.talterel.nexora20.ui.viewmodels

import android.content.Context
import android.util.Log
import com.talterel.nexora20.data.model.OrderMatchRunDetail
import com.talterel.nexora20.data.model.StorageIndexedFile
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class OrderDeskViewModel(
    internal val deps: NexoraViewModelDeps,
) {
    private val _isOrderPdfLoading = MutableStateFlow(false)
    private val _orderMatchDetail = MutableStateFlow<OrderMatchRunDetail?>(null)

    // Opens the SO or CI PDF for a sales-order number: the matched Drive file first,
    // then a Drive search by SO number, then the PDF stored for the order's tracking id.
    fun openOrderMatchPdf(
        context: Context,
        soNumber: String,
        kind: String,
    ) {
        // A blank number or the "—" placeholder returns before launching, so the loading flag is
        // never raised for it.
        val so = soNumber.trim().takeIf { it.isNotEmpty() && it != "—" } ?: return
        deps.scope.launch {
            _isOrderPdfLoading.value = true
            try {
                // Any kind other than "ci", in any case, is treated as "so".
                val k = if (kind.equals("ci", ignoreCase = true)) "ci" else "so"
                // Load the cached Drive index when nothing is indexed yet.
                if (deps.cloud!!.gdriveFiles.value.isEmpty()) {
                    deps.bd?.currentPartyCacheOwner()?.let { pair ->
                        val snapshot =
                            withContext(Dispatchers.IO) {
                                loadIndexSnapshot(this@OrderDeskViewModel, pair.first)
                            }
                        if (snapshot != null) {
                            deps.cloud!!.setGdriveFilesFromCache(snapshot.files)
                        }
                    }
                }

                val match = _orderMatchDetail.value
                val doc = match?.documentForSo(so)
                val matchedDriveId =
                    when (k) {
                        "ci" -> doc?.ciDriveFileId
                        else -> doc?.soDriveFileId
                    }

                if (!matchedDriveId.isNullOrBlank()) {
                    // Cleared before the preview opens, so the spinner does not stay up while it
                    // shows.
                    _isOrderPdfLoading.value = false
                    val indexed =
                        deps.cloud!!.gdriveFiles.value.find { it.fileId == matchedDriveId }
                            ?: StorageIndexedFile(
                                fileId = matchedDriveId,
                                fileName = "${k.uppercase()}_$so.pdf",
                            )
                    deps.cloud!!.previewGdriveFile(context, indexed)
                    return@launch
                }

                val match2 = deps.cloud!!.findGdrivePdfForSoNumber(so, k)
                if (match2 != null) {
                    _isOrderPdfLoading.value = false
                    deps.cloud!!.previewGdriveFile(context, match2)
                    return@launch
                }

                // The match's own tracking id wins; the lookup by SO number runs only without one.
                val tid = doc?.trackingId ?: resolveTrackingIdForSoNumber(so)
                if (tid != null) {
                    openOrderPdfForTracking(
                        tid,
                        k,
                        if (k == "ci") "CI · SO $so" else "SO $so",
                    )
                    return@launch
                }

                deps.showSnackbar("PDF not found — tap Sync from Drive in Settings")
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Could not open PDF")
                Log.e("OrderDesk", "openOrderMatchPdf", e)
            } finally {
                // Runs on every path, including the early returns and exceptions, so the flag
                // always ends false.
                _isOrderPdfLoading.value = false
            }
        }
    }
}
