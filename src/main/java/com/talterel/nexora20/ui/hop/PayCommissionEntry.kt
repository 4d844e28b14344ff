package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

/** Mark a commission entry paid on the given date from the given account. */
internal suspend fun payCommissionEntry(
    token: String, id: Long,
    date: MutableState<String>, account: MutableState<Long>,
    onPaid: () -> Unit, err: MutableState<String?>, busy: MutableState<Boolean>
) {
    runCatching {
        HopJsonApi.post(token, "/api/v1/hop/commission/entries/$id/pay", mapOf(
            "paid_on" to date.value, "paid_account_id" to account.value))
    }.onSuccess { onPaid() }.onFailure { err.value = it.message }
    // Cleared after either outcome, once onPaid or the error message has been set.
    busy.value = false
}
