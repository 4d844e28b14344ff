package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Matched order from global search.
 *
 * [isOrderMatch] is true when [matchRunId] is set.
 */
data class GlobalSearchOrderHit(
    @SerializedName("tracking_id")
    val trackingId: Long? = null,
    @SerializedName("match_run_id")
    val matchRunId: Long? = null,
    @SerializedName("order_ref_no")
    val orderRefNo: String? = null,
    @SerializedName("invoice_no")
    val invoiceNo: String? = null,
    @SerializedName("distributor_name")
    val distributorName: String? = null,
    @SerializedName("transit_status")
    val transitStatus: String? = null,
    @SerializedName("payment_status")
    val paymentStatus: String? = null,
    @SerializedName("has_sales_order")
    val hasSalesOrder: Boolean? = false,
    @SerializedName("has_commercial_invoice")
    val hasCommercialInvoice: Boolean? = false
) {
    /**
     * Only matchRunId decides this; a hit with a trackingId but no matchRunId is not an order
     * match.
     */
    val isOrderMatch: Boolean
        get() = matchRunId != null

    /**
     * Blank strings count as missing, so an empty orderRefNo falls through to invoiceNo, then
     * distributorName, then the literal "Order".
     */
    fun title(): String = orderRefNo?.takeIf { it.isNotBlank() }
        ?: invoiceNo?.takeIf { it.isNotBlank() }
        ?: distributorName?.takeIf { it.isNotBlank() }
        ?: "Order"
}
