package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.HopBankAccount
import com.talterel.nexora20.ui.hop.HopMode

/** Clears the pending open-bank-statement request and starts the statement upload once accounts are present. */
internal fun autoOpenBankStatement(
    openBankStatement: Boolean,
    bankAccounts: List<HopBankAccount>,
    banks: List<HopBankAccount>,
    bankNoBankMsg: MutableState<Boolean>,
    bankStmtFor: MutableState<HopBankAccount?>,
    bankPickAccount: MutableState<Boolean>,
) {
    // With no accounts, the request stays pending; once accounts exist, the shared flag is cleared
    // before the upload starts.
    if (openBankStatement && bankAccounts.isNotEmpty()) {
        HopMode.openBankStatement.value = false
        startBankStatementUpload(banks, bankNoBankMsg, bankStmtFor, bankPickAccount)
    }
}
