package com.talterel.nexora20.ui.screens

/** One design within a family — its design number plus colour quantities. */
data class CiDesignBreakdown(
    val designNo: String,
    val colours: List<CiColourQty>,
) {
    /** The design number followed by each colour's label, joined with " · ". */
    fun label(): String = if (colours.isEmpty()) designNo
    else "$designNo · " + colours.joinToString(" · ") { it.label() }
}
