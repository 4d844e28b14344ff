package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * Summary row of a filled order.
 */
data class FilledOrderSummary(
    val id: Long?,
    @SerializedName("distributor_id") val distributorId: Long? = null,
    @SerializedName("distributor_name_raw") val distributorNameRaw: String?,
    @SerializedName("distributor_name") val distributorName: String? = null,
    @SerializedName("firm_name") val firmName: String? = null,
    @SerializedName("firm_nick_name") val firmNickName: String? = null,
    val category: String?,
    val season: String?,
    @SerializedName("source_filename") val sourceFilename: String?,
    @SerializedName("total_lines") val totalLines: Int?,
    @SerializedName("matched_lines") val matchedLines: Int?,
    @SerializedName("unmatched_lines") val unmatchedLines: Int?,
    @SerializedName("total_piece_qty") val totalPieceQty: Double?,
    @SerializedName("total_ex_mill_value") val totalExMillValue: Double?,
    /** `regular` or `special`. */
    @SerializedName("order_stream") val orderStream: String? = "regular",
    @SerializedName("created_at") val createdAt: String?
) {
    /**
     * Uses the first non-blank name in this order. With none, it shows "FO #<id>", or "FO #?" when
     * id is null.
     */
    fun displayName(): String {
        distributorNameRaw?.takeIf { it.isNotBlank() }?.let { return it }
        distributorName?.takeIf { it.isNotBlank() }?.let { return it }
        firmName?.takeIf { it.isNotBlank() }?.let { return it }
        firmNickName?.takeIf { it.isNotBlank() }?.let { return it }
        return "FO #${id ?: "?"}"
    }

    /**
     * Reads orderStream only, not the filename. Any value other than "special", in any case,
     * including null, shows as Regular.
     */
    fun streamLabel(): String =
        when (orderStream?.lowercase(Locale.ROOT)) {
            "special" -> "Special Order"
            else -> "Regular"
        }

    /**
     * Uses the order stream from the API; a source filename containing "special" also marks
     * the order as special.
     */
    fun effectiveOrderStream(): String {
        // Null or blank becomes "regular". Other values pass through lowercased, so an unknown
        // stream is returned unchanged.
        val fromApi = orderStream?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
            ?: "regular"
        if (fromApi == "special") return "special"
        // A null filename keeps the API value. The match is a lowercase substring test, so
        // "Special_Kharif.xlsx" becomes "special".
        val fn = sourceFilename?.lowercase(Locale.ROOT) ?: return fromApi
        return if (fn.contains("special")) "special" else fromApi
    }

    fun isSpecialOrderStream(): Boolean = effectiveOrderStream() == "special"

    fun displayTitle(): String = when {
        isSpecialOrderStream() ->
            "${displayName()} · Special Order"
        else ->
            displayName()
    }
}
