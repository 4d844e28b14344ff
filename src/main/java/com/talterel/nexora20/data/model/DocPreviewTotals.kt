package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** Totals block of a document preview. */
data class DocPreviewTotals(
    val qty: Double?,
    @SerializedName(value = "sub_total") val subTotal: Double?,
    @SerializedName(value = "taxable_total") val taxableTotal: Double? = null,
    @SerializedName(value = "line_tax_total") val lineTaxTotal: Double? = null,
    @SerializedName(value = "tax_total") val taxTotal: Double?,
    @SerializedName(value = "tax_pct") val taxPct: Double?,
    @SerializedName(value = "tax_breakdown") val taxBreakdown: List<DocPreviewTaxBreakdown>? = null,
    @SerializedName(value = "discount_amount") val discountAmount: Double? = null,
    @SerializedName(value = "discount_pct") val discountPct: Double? = null,
    @SerializedName(value = "pre_tax_discount") val preTaxDiscount: Double? = null,
    @SerializedName(value = "shipping_amount") val shippingAmount: Double? = null,
    @SerializedName(value = "shipping_tax_pct") val shippingTaxPct: Double? = null,
    @SerializedName(value = "shipping_tax_amount") val shippingTaxAmount: Double? = null,
    @SerializedName(value = "round_off") val roundOff: Double? = null,
    @SerializedName(value = "tcs_pct") val tcsPct: Double? = null,
    @SerializedName(value = "tcs_amount") val tcsAmount: Double? = null,
    @SerializedName(value = "tds_pct") val tdsPct: Double? = null,
    @SerializedName(value = "tds_amount") val tdsAmount: Double? = null,
    @SerializedName(value = "grand_total") val grandTotal: Double?,
    @SerializedName(value = "amount_in_words") val amountInWords: String?,
)
