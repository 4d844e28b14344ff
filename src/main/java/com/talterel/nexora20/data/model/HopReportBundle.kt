package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class HopReportBundle(
    val day: String? = null,
    val ageing: Map<String, Double>? = null,
    @SerializedName("top_customers") val topCustomers: List<HopReportCustomer>? = null,
    val invoices: List<HopCommissionInvoice>? = null,
    @SerializedName("gross_margin_pct") val grossMarginPct: Double? = null,
    @SerializedName("gross_profit") val grossProfit: Double? = null,
    @SerializedName("revenue") val revenue: Double? = null,
    @SerializedName("cogs") val cogs: Double? = null,
    val notes: Map<String, String>? = null,
    @SerializedName("leads_created") val leadsCreated: Int? = null,
    val meetings: Int? = null,
    @SerializedName("samples_sent") val samplesSent: Int? = null,
    @SerializedName("follow_ups") val followUps: Int? = null,
    @SerializedName("quotes_sent") val quotesSent: Int? = null,
    @SerializedName("orders_closed") val ordersClosed: Int? = null,
    val collections: Double? = null,
)
