package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaulted, so absent JSON keys stay null; "error" uses its property
 * name.
 */
data class MatchRestoreDiag(
    @SerializedName("entity_key") val entityKey: String? = null,
    @SerializedName("detached_run_count") val detachedRunCount: Int? = null,
    @SerializedName("candidate_runs") val candidateRuns: List<MatchRestoreCandidate>? = null,
    val error: String? = null,
)
