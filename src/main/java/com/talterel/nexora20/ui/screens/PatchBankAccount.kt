package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.HopBankAccount
import com.talterel.nexora20.ui.hop.HopJsonApi

/**
 * Only acc.id is read from acc; body is forwarded unchanged.
 */
internal suspend fun patchBankAccount(token: String, acc: HopBankAccount, body: Map<String, Any?>) {
    HopJsonApi.patch(token, "/api/v1/hop/bank-accounts/${acc.id}", body)
}
