package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Todo counts plus a small preview list.
 */
data class PersonalTodoSummary(
    @SerializedName("overdue_count") val overdueCount: Int? = 0,
    @SerializedName("today_count") val todayCount: Int? = 0,
    @SerializedName("upcoming_count") val upcomingCount: Int? = 0,
    @SerializedName("hold_count") val holdCount: Int? = 0,
    @SerializedName("pending_count") val pendingCount: Int? = null,
    val preview: List<PersonalTodo>? = null,
) {
    /** Prefer a non-negative pending_count; otherwise sum the bucket counts and no-due preview items. */
    fun resolvedPendingCount(): Int {
        // A negative pending_count counts as missing, but zero is still returned.
        pendingCount?.takeIf { it >= 0 }?.let { return it }
        val noDue = preview?.count { it.bucket == "no_due" } ?: 0
        // Example: 2 overdue, 1 today, 3 upcoming and 2 no_due preview items give 8; hold_count is
        // never added.
        return (overdueCount ?: 0) + (todayCount ?: 0) + (upcomingCount ?: 0) + noDue
    }
}
