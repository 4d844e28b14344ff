package com.talterel.nexora20.data.model

/**
 * Data for the BD "My day" page. The lists default to empty and [home] may be null.
 */
data class BdMyDayState(
    val fyRows: List<FyOverviewRow> = emptyList(),
    val seasons: List<FoSeasonCard> = emptyList(),
    val home: ExecutiveHomeData? = null,
)
