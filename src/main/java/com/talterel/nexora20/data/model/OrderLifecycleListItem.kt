package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable because any key may be absent or null in the JSON; rfa has no
 * annotation, so its key is "rfa".
 */
data class OrderLifecycleListItem(
    @SerializedName("tracking_id") val trackingId: Long? = null,
    @SerializedName("order_ref_no") val orderRefNo: String? = null,
    @SerializedName("distributor_id") val distributorId: Long? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    @SerializedName("has_sales_order") val hasSalesOrder: Boolean? = false,
    @SerializedName("has_order_match_so") val hasOrderMatchSo: Boolean? = false,
    @SerializedName("has_commercial_invoice") val hasCommercialInvoice: Boolean? = false,
    @SerializedName("payment_status") val paymentStatus: String? = null,
    @SerializedName("transit_status") val transitStatus: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("commercial_invoice_date") val commercialInvoiceDate: String? = null,
    @SerializedName("ci_season") val ciSeason: String? = null,
    @SerializedName("invoice_no") val invoiceNo: String? = null,
    @SerializedName("buyer_name") val buyerName: String? = null,
    @SerializedName("buyer_gst") val buyerGst: String? = null,
    @SerializedName("ci_amount") val ciAmount: Double? = null,
    @SerializedName("ci_categories") val ciCategories: List<CiCategoryBucket>? = null,
    val rfa: String? = null,
    @SerializedName("rfa_name") val rfaName: String? = null,
    @SerializedName("tree_season") val treeSeason: String? = null,
) {
    /**
     * A blank or missing orderRefNo falls back to the tracking id, so " " with trackingId 42 gives
     * "Tracking #42", and both missing give "Tracking #".
     */
    fun title(): String =
        orderRefNo?.takeIf { it.isNotBlank() } ?: "Tracking #${trackingId ?: ""}"

    /**
     * Comparing to true counts a null flag as false; either flag alone marks the order as linked.
     */
    fun hasLinkedSalesOrder(): Boolean =
        hasSalesOrder == true || hasOrderMatchSo == true
}
