package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

internal suspend fun createSalaryAdvance(
    token: String,
    who: MutableState<Long?>, amount: MutableState<String>, mode: MutableState<String>,
    account: MutableState<Long?>, note: MutableState<String>,
    onChanged: () -> Unit,
    giving: MutableState<Boolean>, msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        HopJsonApi.post(token, "/api/v1/hop/salary/advances", mapOf(
            "staff_id" to who.value,
            "amount" to amount.value.toDouble(),
            "payment_mode" to mode.value,
            "payment_account_id" to account.value,
            "note" to note.value.trim(),
        ))
    }.onSuccess {
        // giving is reset only on success.
        giving.value = false
        onChanged()
    }.onFailure { msg.value = it.message }
    busy.value = false
}
