package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.OrderMatchRow
import com.talterel.nexora20.data.model.OrderMatchSoTotal

/**
 * File-private card model; totals is nullable, so a card may carry no SO total.
 */
internal data class PreparedSoMatchCard(
    val soNumber: String,
    val soRows: List<OrderMatchRow>,
    val totals: OrderMatchSoTotal?,
    val statusSummary: SoMatchStatusSummary,
    val metrics: SoCardMetrics,
)
