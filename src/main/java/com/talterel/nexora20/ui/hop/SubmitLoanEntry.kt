package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

/**
 * Posts one entry to the given loan. onDone only ever receives true, because failures are reported
 * through errState instead.
 */
internal suspend fun submitLoanEntry(
    token: String,
    loanId: Long,
    amt: Double,
    kindState: MutableState<String>,
    dayState: MutableState<String>,
    accountState: MutableState<Long?>,
    notesState: MutableState<String>,
    onDone: (Boolean) -> Unit,
    errState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    // The kind is sent untrimmed, and a null account id stays in the body as null.
    runCatching {
        HopJsonApi.post(
            token = token,
            path = "/api/v1/hop/loan-accounts/$loanId/entries",
            body = mapOf(
                "entry_type" to kindState.value,
                "amount" to amt,
                "entry_date" to dayState.value.trim(),
                "bank_account_id" to accountState.value,
                "notes" to notesState.value.trim(),
            ),
        )
    }.onSuccess { onDone(true) }.onFailure { ex ->
        // Busy is only cleared on failure; on success the caller closes the dialog.
        errState.value = ex.message
        busyState.value = false
    }
}
