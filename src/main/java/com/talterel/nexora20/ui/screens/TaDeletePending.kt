package com.talterel.nexora20.ui.screens

/**
 * Sealed, so an exhaustive when must handle both Distributor and Year.
 */
private sealed class TaDeletePending {
    data class Distributor(val yearId: Long, val name: String, val isOthers: Boolean) : TaDeletePending()
    data class Year(val yearId: Long, val label: String) : TaDeletePending()
}
