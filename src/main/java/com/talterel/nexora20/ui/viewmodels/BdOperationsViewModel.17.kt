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
)  {
    private val _isSoaGenerating = MutableStateFlow(false)
    private val _soaLastMeta = MutableStateFlow<String?>(null)
    private val _soaStatement = MutableStateFlow<StatementOfAccountData?>(null)
    private val _soaExportBytes = MutableStateFlow<Pair<String, ByteArray>?>(null)
    private val _soaError = MutableStateFlow<String?>(null)
    private var soaLedgerBytes: ByteArray? = null
    private var soaLedgerFilename: String? = null

    /**
     * Uploads the ledger and requests the statement of account; publishes the
     * statement and a short summary, or an error, while toggling the progress flag.
     */
    fun generateStatementOfAccount(bytes: ByteArray, filename: String) {
        deps.scope.launch {
            _isSoaGenerating.value = true
            // Earlier results are cleared first so a stale statement or export never shows beside
            // a new run.
            _soaError.value = null
            _soaExportBytes.value = null
            _soaStatement.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _soaError.value = "Not logged in"
                    return@launch
                }
                // Names without an extension default to .xls
                val safeName = when {
                    // Any dot counts as an extension: "report.xlsx" is kept, while "ledger"
                    // becomes "ledger.xls".
                    filename.contains('.') -> filename
                    else -> "$filename.xls"
                }
                // The ledger is kept before the request, so it stays stored even when the call
                // fails.
                soaLedgerBytes = bytes
                soaLedgerFilename = safeName
                val resp = deps.apiWithWakeRetry {
                    statementRequest(token, bytes, safeName)
                }
                val body = resp.body()
                val statement = body?.data
                if (resp.isSuccessful && body?.success == true && statement != null) {
                    _soaStatement.value = statement
                    // E.g. no party name, balance 12345.5 and 40 lines give "Party · Closing
                    // ₹12,345.50 · 40 lines" (grouping per default locale).
                    _soaLastMeta.value = buildString {
                        append(statement.partyName ?: "Party")
                        statement.closingBalance?.let { b ->
                            if (isNotEmpty()) append(" · ")
                            append("Closing ₹${"%,.2f".format(b)}")
                        }
                        statement.lineCount?.let { lc ->
                            if (isNotEmpty()) append(" · ")
                            append("$lc lines")
                        }
                    }
                    deps.showSnackbar("Statement ready")
                } else {
                    // Server message first, then the parsed error body, then a generic HTTP
                    // message.
                    _soaError.value = body?.error?.message
                        ?: deps.parseHttpErrorMessage(resp.errorBody()?.string())
                            ?: plainHttpError("Could not build statement", resp)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope stops the job instead of being shown as a build
                // error; the finally block still clears the progress flag.
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "generateStatementOfAccount", e)
                _soaError.value = e.message ?: "Could not build statement"
            } finally {
                _isSoaGenerating.value = false
            }
        }
    }

}
