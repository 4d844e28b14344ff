package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class PendingSoApiItem(
    @SerializedName("so_number") val soNumber: String? = null,
    @SerializedName("distributor_id") val distributorId: Long? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    val season: String? = null,
    val category: String? = null,
    @SerializedName("match_run_id") val matchRunId: Long? = null,
    val status: String? = null,
    @SerializedName("so_qty") val soQty: Double? = null,
    @SerializedName("so_net") val soNet: Double? = null,
    @SerializedName("ci_qty") val ciQty: Double? = null,
    @SerializedName("ci_amount") val ciAmount: Double? = null,
    @SerializedName("pending_qty") val pendingQty: Double? = null,
    @SerializedName("pending_net") val pendingNet: Double? = null,
    val articles: List<PendingSoApiArticle>? = null,
    @SerializedName("articles_prorated") val articlesProrated: Boolean? = null,
    val rfa: String? = null,
    @SerializedName("rfa_name") val rfaName: String? = null,
    @SerializedName("tree_season") val treeSeason: String? = null
)
