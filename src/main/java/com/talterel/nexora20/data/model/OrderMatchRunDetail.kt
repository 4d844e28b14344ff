package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class OrderMatchRunDetail(
    val id: Long? = null,
    @SerializedName("filled_order_id") val filledOrderId: Long? = null,
    @SerializedName("distributor_id") val distributorId: Long? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    val category: String? = null,
    val season: String? = null,
    @SerializedName("fo_source_filename") val foSourceFilename: String? = null,
    @SerializedName("so_buyer_label") val soBuyerLabel: String? = null,
    @SerializedName("so_source_filename") val soSourceFilename: String? = null,

    @SerializedName("fo_qty") val foQty: Double? = null,
    @SerializedName("so_qty") val soQty: Double? = null,
    @SerializedName("delta_qty") val deltaQty: Double? = null,
    @SerializedName("fo_exmill_value") val foExmillValue: Double? = null,
    @SerializedName("so_net_amount") val soNetAmount: Double? = null,
    @SerializedName("delta_value") val deltaValue: Double? = null,

    @SerializedName("match_count") val matchCount: Int? = null,
    @SerializedName("fuzzy_count") val fuzzyCount: Int? = null,
    @SerializedName("mismatch_count") val mismatchCount: Int? = null,
    @SerializedName("missing_count") val missingCount: Int? = null,
    @SerializedName("extra_count") val extraCount: Int? = null,

    @SerializedName("match_mode") val matchMode: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,

    val rows: List<OrderMatchRow>? = null,
    @SerializedName("so_totals") val soTotals: Map<String, OrderMatchSoTotal>? = null,
    @SerializedName("so_line_detail") val soLineDetail: List<SoPackLineDetail>? = null,
    @SerializedName("so_documents") val soDocuments: Map<String, OrderMatchSoDocument>? = null
) {
    // A null matchMode yields false rather than throwing.
    fun isArticleMasterOnly(): Boolean =
        matchMode.equals("article_master_only", ignoreCase = true)

    fun title(): String {
        // Blank names fall through like null ones; with no id the title is "Match #".
        return distributorName?.takeIf { it.isNotBlank() }
            ?: soBuyerLabel?.takeIf { it.isNotBlank() }
            ?: "Match #${id ?: ""}"
    }

    // Numbers are trimmed before de-duplication, so " A1" and "A1" count once; first-seen order is
    // kept, and null rows give an empty list.
    fun allSoNumbers(): List<String> {
        return rows?.flatMap { it.soNumbers ?: emptyList() }
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.distinct()
            ?: emptyList()
    }

    fun documentForSo(soNumber: String): OrderMatchSoDocument? {
        // Only the argument is trimmed; map keys are compared as stored, so a key with stray
        // spaces never matches.
        val key = soNumber.trim()
        if (key.isEmpty()) return null
        // Exact key first, then a case-insensitive match.
        soDocuments?.get(key)?.let { return it }
        // When several keys differ only in case, the first one in the map's iteration order wins.
        return soDocuments?.entries?.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
    }
}
