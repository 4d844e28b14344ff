package com.talterel.nexora20.data.model

data class SecondarySalesMonthEntry(
    val year: Int,
    val month: Int, // 1..12
    val amountLacs: String = "",
    val notes: String = ""
) {
    /**
     * Zero-padded, e.g. 2024-03, so keys sort chronologically as strings.
     */
    fun key(): String = "%04d-%02d".format(year, month)

    /** Financial-year label ("start-end") for this month (April starts FY). */
    fun fyLabel(): String {
        // March 2024 gives 2023-2024, and April 2024 gives 2024-2025.
        val fyStart = if (month >= 4) year else year - 1
        return "$fyStart-${fyStart + 1}"
    }
}
