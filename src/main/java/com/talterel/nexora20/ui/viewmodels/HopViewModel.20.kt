package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.HopLoanAccount
import com.talterel.nexora20.data.model.HopPrintTheme
import com.talterel.nexora20.data.model.HopPrintThemeData
import com.talterel.nexora20.data.model.HopRecycleBinData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.first

class HopViewModel(private val deps: NexoraViewModelDeps) {

    suspend fun loadHopPrintTheme(): HopPrintThemeData {
        // `first()` reads the current token once, and a null token fails before any request is
        // made.
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        return deps.repository.hopPrintTheme(token).let { r ->
            if (!r.isSuccessful || r.body()?.success == false) {
                // The server's own error message wins over the generic HTTP status text.
                throw Exception(r.body()?.error?.message ?: plainHttpError("Print theme failed", r))
            }
            r.body()?.data ?: HopPrintThemeData()
        }
    }

    suspend fun setHopPrintTheme(themeId: String): HopPrintTheme {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        return deps.repository.hopSetPrintTheme(token, themeId).let { r ->
            if (!r.isSuccessful || r.body()?.success == false || r.body()?.data == null) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Save theme failed", r))
            }
            // The check above throws whenever the body or its data is null, so both assertions
            // hold here.
            r.body()!!.data!!
        }
    }

    suspend fun loadHopRecycleBin(): HopRecycleBinData {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        return deps.repository.hopRecycleBin(token).let { r ->
            if (!r.isSuccessful || r.body()?.success == false) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Recycle bin failed", r))
            }
            r.body()?.data ?: HopRecycleBinData()
        }
    }

    suspend fun restoreHopRecycle(kind: String, id: Long) {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        // The response is only checked for failure, and nothing is returned to the caller.
        deps.repository.hopRestoreRecycle(token, kind, id).also { r ->
            if (!r.isSuccessful || r.body()?.success == false) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Restore failed", r))
            }
        }
    }

    suspend fun loadHopLoans(): List<HopLoanAccount> {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        return deps.repository.hopLoanAccounts(token).let { r ->
            if (!r.isSuccessful || r.body()?.success == false) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Loans failed", r))
            }
            r.body()?.data?.loans ?: emptyList()
        }
    }

    suspend fun createHopLoan(name: String, opening: Double): HopLoanAccount {
        val token = deps.tokenManager.accessToken.first() ?: throw Exception("Not logged in")
        // The same opening amount is sent as both `opening_balance` and `principal`.
        return deps.repository.hopCreateLoanAccount(
            token,
            mapOf(
                "name" to name,
                "opening_balance" to opening,
                "principal" to opening
            )
        ).let { r ->
            if (!r.isSuccessful || r.body()?.success == false || r.body()?.data == null) {
                throw Exception(r.body()?.error?.message ?: plainHttpError("Create loan failed", r))
            }
            r.body()!!.data!!
        }
    }
}
