package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.VyaparImportApplyData
import com.talterel.nexora20.data.model.VyaparImportPreviewData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// This file shows one part of the HopViewModel class: the Vyapar backup import
// state and its preview and apply actions. The class also declares the members below,
// which this part uses:
//   fun fetchHoPSnapshot(source: String?, showWakeUi: Boolean)
//   fun fetchCustomers(showWakeUi: Boolean)
//   fun fetchInvoices(showWakeUi: Boolean)
//   fun fetchOrders(showWakeUi: Boolean)
class HopViewModel(
    internal val deps: NexoraViewModelDeps,
) {

    // ── Vyapar backup import ─────────────────────────────────────────────────
    private val _vyaparImportPreview = MutableStateFlow<VyaparImportPreviewData?>(null)
    private val _vyaparImportFileName = MutableStateFlow<String?>(null)
    private val _isVyaparImportBusy = MutableStateFlow(false)
    private val _vyaparImportBusyMessage = MutableStateFlow<String?>(null)
    private val _vyaparImportApplyResult = MutableStateFlow<VyaparImportApplyData?>(null)
    /**
     * Kept outside any StateFlow and left in place after preview, so apply sends the same bytes;
     * only setVyaparImportFile replaces them.
     */
    private var vyaparImportFileBytes: ByteArray? = null

    fun setVyaparImportFile(bytes: ByteArray, filename: String) {
        vyaparImportFileBytes = bytes
        _vyaparImportFileName.value = filename
        // The old preview described the previous file, so it is dropped; the last apply result
        // stays.
        _vyaparImportPreview.value = null
    }

    fun previewVyaparImport() {
        // Read before launching, so choosing another file while a request runs does not change
        // what this request sends.
        val bytes = vyaparImportFileBytes
        if (bytes == null) {
            deps.showSnackbar("Select a .vyb or .vyp backup first")
            return
        }
        val filename = _vyaparImportFileName.value ?: "backup.vyb"
        deps.scope.launch {
            _isVyaparImportBusy.value = true
            _vyaparImportBusyMessage.value = "Scanning backup…"
            try {
                // Without a token there is nothing to send; the busy state is still cleared.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.repository.previewVyaparImport(token, bytes, filename)
                // Both checks must pass: a 2xx response whose body has success false still counts
                // as a failure.
                if (resp.isSuccessful && resp.body()?.success == true) {
                    _vyaparImportPreview.value = resp.body()?.data
                } else {
                    // The server's own error message wins over the generic HTTP text.
                    deps.showSnackbar(resp.body()?.error?.message ?: plainHttpError("Preview failed", resp))
                }
            } catch (e: Exception) { deps.showSnackbar(e.message ?: "Preview failed — check connection and retry") }
            finally {
                _isVyaparImportBusy.value = false
                _vyaparImportBusyMessage.value = null
            }
        }
    }

    fun applyVyaparImport() {
        val bytes = vyaparImportFileBytes
        if (bytes == null) {
            deps.showSnackbar("Select a backup file first")
            return
        }
        val filename = _vyaparImportFileName.value ?: "backup.vyb"
        deps.scope.launch {
            _isVyaparImportBusy.value = true
            _vyaparImportBusyMessage.value = "Importing… large backups can take a few minutes"
            try {
                // Without a token there is nothing to send; the busy state is still cleared.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.repository.applyVyaparImport(token, bytes, filename)
                if (resp.isSuccessful && resp.body()?.success == true) {
                    val data = resp.body()?.data
                    _vyaparImportApplyResult.value = data
                    deps.showSnackbar(
                        buildString {
                            append("Import done")
                            // Null counts are skipped, e.g. customers 3, invoices null, txns 12
                            // gives "Import done · customers +3 · txns +12".
                            data?.customersCreated?.let { append(" · customers +$it") }
                            data?.invoicesCreated?.let { append(" · invoices +$it") }
                            data?.partyTxnsCreated?.let { append(" · txns +$it") }
                        }
                    )
                    // The import can add customers, invoices and party transactions, so these
                    // views are reloaded without the wake UI.
                    fetchHoPSnapshot(showWakeUi = false)
                    fetchCustomers(false)
                    fetchInvoices(false)
                    fetchOrders(false)
                } else {
                    deps.showSnackbar(
                        resp.body()?.error?.message
                            ?: plainHttpError("Import failed", resp),
                    )
                }
            } catch (e: Exception) {
                deps.showSnackbar(e.message ?: "Import failed — wait a minute and retry once")
            } finally {
                // Runs on success, failure, exception and the missing-token return, so the busy
                // state is always cleared.
                _isVyaparImportBusy.value = false
                _vyaparImportBusyMessage.value = null
            }
        }
    }
}
