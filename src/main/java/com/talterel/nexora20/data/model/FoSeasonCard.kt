package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class FoSeasonCard(
    val season: String?,
    val label: String? = null,
    val categories: List<FoSeasonCategoryBlock>? = null,
    val rows: List<FoSeasonDistributorRow>? = null,
    @SerializedName("total_piece_qty") val totalPieceQty: Double? = null,
    @SerializedName("total_ex_mill_value") val totalExMillValue: Double? = null
) {
    /**
     * A blank label falls back to season, then to the literal "Season".
     */
    fun displayTitle(): String = label?.takeIf { it.isNotBlank() }
        ?: season?.takeIf { it.isNotBlank() }
        ?: "Season"

    fun categoryBlocks(): List<FoSeasonCategoryBlock> {
        val fromBackend = categories.orEmpty().filter {
            // Drops a block only when it has neither a category name nor any rows.
            !(it.category.isNullOrBlank() && it.rows.isNullOrEmpty())
        }
        // Backend blocks win. Flat rows are wrapped in a single "All" block only when no backend
        // block survives the filter.
        if (fromBackend.isNotEmpty()) return fromBackend
        val flatRows = rows.orEmpty()
        if (flatRows.isEmpty()) return emptyList()
        return listOf(
            FoSeasonCategoryBlock(
                category = "All",
                rows = flatRows,
                totalPieceQty = flatRows.sumOf { it.totalPieceQty ?: 0.0 },
                totalExMillValue = flatRows.sumOf { it.totalExMillValue ?: 0.0 }
            )
        )
    }
}
