package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DsrVisitIssuesResponse
import retrofit2.Response

/** Adds a DSR visit issue; the name is trimmed before sending. */
internal class DsrVisitIssueCall(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val name: String,
) {
    /**
     * Only surrounding whitespace is stripped; inner spacing and letter case are sent as the
     * caller typed them.
     */
    suspend operator fun invoke(): Response<DsrVisitIssuesResponse> =
        viewModel.deps.repository.addDsrVisitIssue(token, name.trim())
}
