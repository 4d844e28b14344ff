package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * FoSeasonCard.categoryBlocks also builds one locally when only flat rows arrive.
 */
data class FoSeasonCategoryBlock(
    val category: String? = null,
    val rows: List<FoSeasonDistributorRow>? = null,
    @SerializedName("total_piece_qty") val totalPieceQty: Double? = null,
    @SerializedName("total_ex_mill_value") val totalExMillValue: Double? = null
)
