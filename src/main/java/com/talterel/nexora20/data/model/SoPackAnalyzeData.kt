package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * meta and consolidated have no defaults, so absent keys arrive as null.
 */
data class SoPackAnalyzeData(
    val meta: SoPackAnalyzeMeta?,
    val consolidated: List<SoPackConsolidatedRow>?,
    @SerializedName("so_summary") val soSummary: List<SoPackSoSummary>?,
    @SerializedName("line_detail") val lineDetail: List<SoPackLineDetail>? = null,
)
