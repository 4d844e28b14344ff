package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class OrderLifecycleDetail(
    @SerializedName("tracking_id") val trackingId: Long? = null,
    @SerializedName("order_ref_no") val orderRefNo: String? = null,
    @SerializedName("invoice_no") val invoiceNo: String? = null,
    @SerializedName("distributor_id") val distributorId: Long? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    @SerializedName("transit_status") val transitStatus: String? = null,
    @SerializedName("payment_status") val paymentStatus: String? = null,
    @SerializedName("receiving_status") val receivingStatus: String? = null,
    @SerializedName("order_received_date") val orderReceivedDate: String? = null,
    @SerializedName("order_filled_date") val orderFilledDate: String? = null,
    @SerializedName("sales_order_generated_date") val salesOrderGeneratedDate: String? = null,
    @SerializedName("commercial_invoice_date") val commercialInvoiceDate: String? = null,
    @SerializedName("dispatch_date") val dispatchDate: String? = null,
    @SerializedName("expected_delivery_date") val expectedDeliveryDate: String? = null,
    @SerializedName("actual_delivery_date") val actualDeliveryDate: String? = null,
    @SerializedName("pod_number") val podNumber: String? = null,
    @SerializedName("has_sales_order") val hasSalesOrder: Boolean? = false,
    @SerializedName("has_commercial_invoice") val hasCommercialInvoice: Boolean? = false,
    @SerializedName("has_order_match_so") val hasOrderMatchSo: Boolean? = false,
    @SerializedName("order_match_so") val orderMatchSo: OrderMatchSoBridge? = null,
    @SerializedName("sales_order_drive_file_id") val salesOrderDriveFileId: String? = null,
    @SerializedName("commercial_invoice_drive_file_id") val commercialInvoiceDriveFileId: String? = null,
    @SerializedName("order_sheet_name") val orderSheetName: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("item_count") val itemCount: Int? = null,
    @SerializedName("ci_header") val ciHeader: OrderLifecycleCiHeader? = null,
    @SerializedName("ci_totals") val ciTotals: OrderLifecycleCiTotals? = null,
    @SerializedName("ci_detail_level") val ciDetailLevel: String? = null,
    @SerializedName("ci_line_items") val ciLineItems: List<OrderLifecycleCiLineItem>? = null,
    @SerializedName("ci_line_count") val ciLineCount: Int? = null,
    @SerializedName("so_line_items") val soLineItems: List<OrderLifecycleCiLineItem>? = null,
    @SerializedName("so_line_count") val soLineCount: Int? = null,
    @SerializedName("article_master_match") val articleMasterMatch: CiArticleMasterMatchSummary? = null,
    val items: List<OrderLifecycleItem>? = null,
) {
    // Blank values count as missing. If both numbers are blank and trackingId is 42 the title is
    // "Order #42"; with no trackingId it is "Order #".
    fun title(): String =
        orderRefNo?.takeIf { it.isNotBlank() }
            ?: invoiceNo?.takeIf { it.isNotBlank() }
            ?: "Order #${trackingId ?: ""}"

    // The invoice number from ciHeader takes precedence over the top-level invoiceNo. With neither
    // present and trackingId 7 this gives "CI #7".
    fun displayInvoiceNo(): String =
        ciHeader?.invoiceNo?.takeIf { it.isNotBlank() }
            ?: invoiceNo?.takeIf { it.isNotBlank() }
            ?: "CI #${trackingId ?: ""}"
}
