package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.StatementOfAccountData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps
) {

    private val _soaStatement = MutableStateFlow<StatementOfAccountData?>(null)
    private val _isSoaDownloading = MutableStateFlow(false)
    private val _soaError = MutableStateFlow<String?>(null)
    private val _soaExportBytes = MutableStateFlow<Pair<String, ByteArray>?>(null)
    private val _soaLastMeta = MutableStateFlow<String?>(null)

    private var soaLedgerBytes: ByteArray? = null
    private var soaLedgerFilename: String? = null

    fun downloadStatementOfAccountExcel() {
        deps.scope.launch {
            // Snapshot the ledger before suspending, so a clearSoaStatement() during the request
            // cannot change what gets uploaded.
            val bytes = soaLedgerBytes
            val name = soaLedgerFilename
            if (bytes == null || name.isNullOrBlank()) {
                deps.showSnackbar("Upload a ledger first")
                return@launch
            }
            _isSoaDownloading.value = true
            _soaError.value = null
            try {
                // Returning here still runs the finally block, which resets the downloading flag.
                val token = deps.tokenManager.getAccessToken().first() ?: run {
                    deps.showSnackbar("Not logged in")
                    return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    fetchStatementExcel(token, bytes, name)
                }
                if (resp.isSuccessful) {
                    val out = resp.body()?.bytes()
                    if (out != null && out.isNotEmpty()) {
                        val cd = resp.headers()["Content-Disposition"]
                        // Yields null when the header or "filename=" is missing; for example,
                        // attachment; filename="Acme.xlsx" gives Acme.xlsx.
                        val fromHeader = cd
                            ?.substringAfter("filename=", "")
                            ?.trim()
                            ?.trim('"', '\'')
                            ?.takeIf { it.isNotBlank() }
                        val party = _soaStatement.value?.partyName
                        // Header name first, then the statement's own name, then one built from the party
                        val saveName = fromHeader
                            ?: (_soaStatement.value?.filename
                                ?: ((party ?: "Party").replace(Regex("[^A-Za-z0-9_\\- ]"), "").trim()
                                    .replace(' ', '_') + "_Statement_of_Account.xlsx"))
                        // Stays set until clearSoaExport() is called.
                        _soaExportBytes.value = saveName to out
                        deps.showSnackbar("Saving Excel…")
                    } else {
                        deps.showSnackbar("Empty Excel from server")
                    }
                } else {
                    val msg = deps.parseHttpErrorMessage(resp.errorBody()?.string())
                    deps.showSnackbar(msg ?: plainHttpError("Download failed", resp))
                }
            } catch (e: Exception) {
                // Java's CancellationException is the type coroutines use for cancellation, so it
                // is rethrown here rather than reported as a download failure.
                if (e is CancellationException) throw e
                Log.e("BdOps", "downloadStatementOfAccountExcel", e)
                deps.showSnackbar(e.message ?: "Could not download Excel")
            } finally {
                _isSoaDownloading.value = false
            }
        }
    }

    /**
     * Leaves any pending export and the downloading flag untouched.
     */
    fun clearSoaStatement() {
        _soaStatement.value = null
        _soaError.value = null
        _soaLastMeta.value = null
        soaLedgerBytes = null
        soaLedgerFilename = null
    }

    /** Clears the pending Excel export. */
    fun clearSoaExport() {
        _soaExportBytes.value = null
    }

}
