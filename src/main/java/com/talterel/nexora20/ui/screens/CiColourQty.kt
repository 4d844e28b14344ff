package com.talterel.nexora20.ui.screens

/** Colour + qty pair; [label] renders it as "colour qty". */
data class CiColourQty(val colour: String, val qty: Double) {
    /**
     * The label changes with ciQtyLabel. An empty colour leaves a leading space.
     */
    fun label(): String = "$colour ${ciQtyLabel(qty)}"
}
