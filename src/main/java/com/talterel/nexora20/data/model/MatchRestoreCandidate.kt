package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** One candidate run considered for a match restore. */
data class MatchRestoreCandidate(
  @SerializedName("run_id") val runId: Long? = null,
  @SerializedName("run_entity_key") val runEntityKey: String? = null,
  @SerializedName("run_category") val runCategory: String? = null,
  @SerializedName("run_season") val runSeason: String? = null,
  @SerializedName("would_match") val wouldMatch: Boolean? = null,
  @SerializedName("skip_reason") val skipReason: String? = null,
)
