package com.talterel.nexora20.data.model

/**
 * Top-level statement of account response: a success flag with either
 * `data` or an `error`.
 */
data class StatementOfAccountResponse(
    val success: Boolean? = null,
    val data   : StatementOfAccountData?  = null,
    val error  : StatementOfAccountError? = null,
)
