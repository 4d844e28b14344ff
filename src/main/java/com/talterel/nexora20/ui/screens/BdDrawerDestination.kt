package com.talterel.nexora20.ui.screens

/**
 * id is the key byId matches on; hueShift defaults to no shift.
 */
data class BdDrawerDestination(
    val id: String,
    val view: String,
    val label: String,
    val iconRes: Int,
    val hueShift: Float = 0f,
)
