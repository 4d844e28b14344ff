package com.talterel.nexora20.data.model

/**
 * Both fields are nullable because Gson leaves absent keys as null.
 */
data class SeasonOverviewResponse(
    val seasons: List<FoSeasonCard>?,
    val count: Int?
)
