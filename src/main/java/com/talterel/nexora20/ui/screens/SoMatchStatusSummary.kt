package com.talterel.nexora20.ui.screens

/**
 * Per-status counts of SO match results.
 */
internal data class SoMatchStatusSummary(
    val match: Int = 0,
    val fuzzy: Int = 0,
    val splitOk: Int = 0,
    val short: Int = 0,
    val diff: Int = 0,
    val miss: Int = 0,
    val foStillOpen: Boolean = false
) {
    /**
     * foStillOpen is not counted; e.g. match 3, fuzzy 1, miss 2 gives total 6.
     */
    val total get() = match + fuzzy + splitOk + short + diff + miss
    /** True when there are no short, diff or miss results. */
    val allClear get() = short == 0 && diff == 0 && miss == 0
}
