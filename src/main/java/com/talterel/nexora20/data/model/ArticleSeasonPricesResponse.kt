package com.talterel.nexora20.data.model

/** Season tags together with the repricing snapshots of an article. */
data class ArticleSeasonPricesResponse(
    val seasons: List<String>?,
    val snapshots: List<ArticleSeasonSnapshot>?
)
