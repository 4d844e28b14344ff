package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable without defaults, so keys missing from the response stay null; callers
 * must tell a missing count from zero. Counts are Int, money totals Double.
 */
data class TodayStats(
    @SerializedName("new_leads") val newLeads: Int?,
    @SerializedName("meetings_today") val meetingsToday: Int?,
    @SerializedName("pending_followups") val pendingFollowups: Int?,
    @SerializedName("quotations_pending") val quotationsPending: Int?,
    @SerializedName("quotations_sent") val quotationsSent: Int?,
    @SerializedName("orders_won") val ordersWon: Int?,
    @SerializedName("orders_lost") val ordersLost: Int?,
    @SerializedName("production_orders") val productionOrders: Int?,
    @SerializedName("dispatches_due") val dispatchesDue: Int?,
    @SerializedName("outstanding_receivables") val outstandingReceivables: Double?,
    @SerializedName("payments_received_today") val paymentsReceivedToday: Double?
)
