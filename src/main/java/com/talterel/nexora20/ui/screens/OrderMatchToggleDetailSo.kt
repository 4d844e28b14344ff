package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState

/**
 * State holds a single SO number, so at most one card's detail is expanded at a time.
 */
internal class OrderMatchToggleDetailSo(
    private val card: PreparedSoMatchCard,
    private val expandedDetailSoState: MutableState<String?>,
) : () -> Unit {
    /**
     * Collapses the detail if this card's SO is already expanded, otherwise expands it.
     */
    override fun invoke() {
        expandedDetailSoState.value = if (expandedDetailSoState.value == card.soNumber) {
            null
        } else {
            card.soNumber
        }
    }
}
