package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.StatementOfAccountResponse
import retrofit2.Response

/**
 * The bytes and name pass through as given, and the raw Response is returned unwrapped.
 */
internal suspend fun BdOperationsViewModel.fetchStatementOfAccountResponse(
    token: String,
    bytes: ByteArray,
    safeName: String,
): Response<StatementOfAccountResponse> =
    deps.repository.previewStatementOfAccount(token, bytes, safeName)
