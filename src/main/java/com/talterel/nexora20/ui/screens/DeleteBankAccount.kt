package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.HopBankAccount
import com.talterel.nexora20.ui.hop.HopJsonApi

/**
 * Only acc.id is read; it becomes the final path segment.
 */
internal suspend fun deleteBankAccount(token: String, acc: HopBankAccount) {
    HopJsonApi.delete(token, "/api/v1/hop/bank-accounts/${acc.id}")
}
