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

/**
 * Starts a bank statement upload: with no bank account a note says to add one, with one account
 * its upload opens, with several the user picks the account first.
 */
private fun startBankStatementUpload(
    banks: List<HopBankAccount>,
    bankNoBankMsg: MutableState<Boolean>,
    bankStmtFor: MutableState<HopBankAccount?>,
    bankPickAccount: MutableState<Boolean>,
) {
    when (banks.size) {
        0 -> bankNoBankMsg.value = true
        1 -> bankStmtFor.value = banks.first()
        else -> bankPickAccount.value = true
    }
}
