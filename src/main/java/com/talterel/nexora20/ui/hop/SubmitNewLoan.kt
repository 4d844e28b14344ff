package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

/**
 * Creates a loan account. opening_balance comes from owed, which is passed in apart from the
 * principal text, so the two may differ.
 */
internal suspend fun submitNewLoan(
    token: String,
    owed: Double,
    nameState: MutableState<String>,
    lenderState: MutableState<String>,
    typeState: MutableState<String>,
    principalState: MutableState<String>,
    rateState: MutableState<String>,
    emiState: MutableState<String>,
    startState: MutableState<String>,
    endState: MutableState<String>,
    accountState: MutableState<Long?>,
    onDone: (Boolean) -> Unit,
    errState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    // Principal, rate and EMI are converted with num here, while owed arrives already numeric. A
    // null linked account is sent as null.
    runCatching {
        HopJsonApi.post(
            token = token,
            path = "/api/v1/hop/loan-accounts",
            body = mapOf(
                "name" to nameState.value.trim(),
                "lender" to lenderState.value.trim(),
                "loan_type" to typeState.value,
                "principal" to num(principalState.value),
                "opening_balance" to owed,
                "interest_pct" to num(rateState.value),
                "emi_amount" to num(emiState.value),
                "start_date" to startState.value.trim(),
                "end_date" to endState.value.trim(),
                "linked_bank_account_id" to accountState.value,
            ),
        )
    }.onSuccess { onDone(true) }.onFailure { ex ->
        // Busy is only cleared on failure; on success the caller closes the dialog.
        errState.value = ex.message
        busyState.value = false
    }
}
