package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** One named season's current price block (season / season_tag / mrp / ptr / ex_mill_price). */
data class ArticleSeasonPrice(
    val season: String? = null,
    @SerializedName("season_tag") val seasonTag: String? = null,
    val mrp: Double? = null,
    val ptr: Double? = null,
    @SerializedName("ex_mill_price") val exMillPrice: Double? = null
)
