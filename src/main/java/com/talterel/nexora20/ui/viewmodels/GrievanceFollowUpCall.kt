package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.GrievanceFollowUpRequest
import com.talterel.nexora20.data.model.GrievanceFollowUpResponse
import retrofit2.Response

/** Adds a follow-up note to a grievance. */
internal class GrievanceFollowUpCall(
    private val viewModel: BdOperationsViewModel,
    private val token: String,
    private val grievanceId: Long,
    private val followUpText: String,
) {
    /**
     * Unlike the name-based add calls, this text is not trimmed, so any surrounding whitespace is
     * sent in the request.
     */
    suspend operator fun invoke(): Response<GrievanceFollowUpResponse> =
        viewModel.deps.repository.addGrievanceFollowUp(
            token,
            grievanceId,
            GrievanceFollowUpRequest(followUpText),
        )
}
