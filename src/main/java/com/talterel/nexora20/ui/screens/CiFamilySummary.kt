package com.talterel.nexora20.ui.screens

import java.util.Locale

/** Totals for one (brand, product form) family. */
data class CiFamilySummary(
    val brand: String,
    val productForm: String,
    val designCount: Int,
    val coloursPerDesign: Int,
    val colourwayCount: Int,
    val qty: Double,
    val amount: Double,
    val lineCount: Int,
    val designs: List<CiDesignBreakdown> = emptyList(),
    /** Fabric type / segment; shown in the title when not blank. */
    val segment: String = "",
) {
    /**
     * The display title for this family. When it maps to actual designs/colours
     * ([designCount] and [coloursPerDesign] both > 0), the title is the brand +
     * product form (+ segment) followed by a design breakdown, e.g.
     *
     *   4001 · TC22080 · 1 Design · 15 Colours      (single design)
     *   4001 · TC22080 · 37 Designs · 6 Colours     (many designs)
     *
     * Otherwise it falls back to "brand · productForm · segment" and, as a last
     * resort, "Item".
     */
    fun title(): String {
        // Numeric codes with an optional letter suffix ("4001", "4001A") stay
        // UPPER; any other brand ("abc") becomes Title Case ("Abc").
        val shortCode = Regex("^\\d+[A-Za-z]?$").matches(brand)
        // "ABC  DEF" becomes "Abc Def": the empty piece between the two spaces is filtered out.
        val displayBrand = if (shortCode) brand.uppercase(Locale.US)
        else brand.lowercase(Locale.US)
            .split(" ")
            .filter { it.isNotBlank() }
            .joinToString(" ") { w ->
                w.replaceFirstChar { c ->
                    if (c.isLowerCase()) c.titlecase(Locale.US) else c.toString()
                }
            }
        val seg = segment.trim()
        // A blank segment, brand or product form is dropped, so no empty piece leaves a doubled "
        // · " separator.
        val headerParts = listOf(displayBrand, productForm, seg.ifEmpty { null })
            .filterNot { it.isNullOrBlank() }
        val header = headerParts.joinToString(" · ")

        // Both counts must be positive, so a family with designs but zero colours falls back to
        // the plain header instead of showing "0 Colours".
        if (designCount > 0 && coloursPerDesign > 0) {
            val dWord = if (designCount == 1) "Design" else "Designs"
            val cWord = if (coloursPerDesign == 1) "Colour" else "Colours"
            return "$header · $designCount $dWord · $coloursPerDesign $cWord"
        }
        // The header is blank only when brand, product form and segment are all blank.
        return header.ifBlank { "Item" }
    }

    /** Scale this family's quantities (including per-colour ones) and amount. */
    fun scaled(qtyScale: Double, amtScale: Double): CiFamilySummary {
        // Returns the same instance when both scales are exactly 1.0, skipping a rebuild of the
        // nested lists; any other value, even 1.0000001, copies everything.
        if (qtyScale == 1.0 && amtScale == 1.0) return this
        return copy(
            qty = qty * qtyScale,
            amount = amount * amtScale,
            designs = designs.map { d ->
                d.copy(colours = d.colours.map { c -> c.copy(qty = c.qty * qtyScale) })
            },
        )
    }
}
