package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName
import com.talterel.nexora20.util.HopDocLayout

/**
 * Nearly every field is nullable; created_at is read into date, not a createdAt property.
 */
data class SaleInvoice(
    val id: String?,
    @SerializedName("invoice_no") val invoiceNo: String?,
    @SerializedName("customer_name") val customerName: String? = null,
    @SerializedName("customer_company") val customerCompany: String? = null,
    val amount: Double?,
    @SerializedName("paid_amount") val paidAmount: Double? = null,
    val balance: Double? = null,
    @SerializedName("due_date") val dueDate: String? = null,
    val status: String?,
    @SerializedName("created_at") val date: String? = null,
    @SerializedName("invoice_date") val invoiceDate: String? = null,
    @SerializedName("party_txn_id") val partyTxnId: Long? = null,
    @SerializedName("source_txn_id") val sourceTxnId: Long? = null,
    val collectable: Double? = null,
    val linkHint: HopLinkHint? = null,
    val madeByName: String? = null,
) {
    /** Company name, else customer name, else "Unknown". */
    fun displayCustomer(): String =
        customerCompany ?: customerName ?: "Unknown"

    fun displayDate(): String {
        // Prefer stored invoice date over created_at.
        val raw = (invoiceDate ?: date ?: "").take(10)
        // Blank input is returned unformatted so vyaparDate never sees an empty string.
        return if (raw.isBlank()) raw else HopDocLayout.vyaparDate(raw)
    }

    /** Party txn id, else the row id parsed as a number. */
    fun previewPartyTxnId(): Long? = partyTxnId ?: id?.toLongOrNull()

    /**
     * Null ids count as 0, so id "abc" with no txn ids gives false.
     */
    fun canPreview(): Boolean = (previewPartyTxnId() ?: 0L) > 0L || (sourceTxnId ?: 0L) > 0L
}
