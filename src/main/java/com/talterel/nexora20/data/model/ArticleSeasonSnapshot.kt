package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** One repricing snapshot (season_tag + the prices as of changed_at). */
data class ArticleSeasonSnapshot(
    @SerializedName("season_tag") val seasonTag: String?,
    val mrp: Double?,
    val ptr: Double?,
    @SerializedName("ex_mill_price") val exMillPrice: Double?,
    @SerializedName("changed_at") val changedAt: String?
)
