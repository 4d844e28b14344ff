package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class SoPackAnalyzeMeta(
    @SerializedName("source_filename") val sourceFilename: String?,
    @SerializedName("pdf_count") val pdfCount: Int?,
    @SerializedName("so_count") val soCount: Int?,
    @SerializedName("consolidated_rows") val consolidatedRows: Int?,
    @SerializedName("total_qty") val totalQty: Double?,
    @SerializedName("total_amount") val totalAmount: Double?,
    @SerializedName("order_stream") val orderStream: String? = null,
    @SerializedName("mixed_streams") val mixedStreams: Boolean? = null,
    @SerializedName("stream_so_counts") val streamSoCounts: Map<String, Int>? = null,
    @SerializedName("po_family") val poFamily: String? = null,
    @SerializedName("filtered_from_mixed") val filteredFromMixed: Boolean? = null,
    @SerializedName("dominant_category") val dominantCategory: String? = null,
    @SerializedName("primary_buyer_name") val primaryBuyerName: String? = null,
    val errors: List<String>?,
)
