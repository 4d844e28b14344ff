package com.talterel.nexora20.ui.screens

/** Colour + qty pair; [label] renders it as "colour qty". */
data class CiColourQty(val colour: String, val qty: Double) {
    /**
     * The label changes with ciQtyLabel. An empty colour leaves a leading space.
     */
    fun label(): String = "$colour ${ciQtyLabel(qty)}"
}

/** A quantity as the CI shows it: whole numbers plain (3), others with one decimal (2.5). */
private fun ciQtyLabel(qty: Double): String =
    if (qty == Math.floor(qty)) qty.toLong().toString() else "%.1f".format(qty)
