package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.data.model.CallListRow

private const val CALL_PROFILE_HOME_FURNISHING = "They are currently into home furnishing business"

private const val CALL_PROFILE_OTHER = "They are into other business"

private val CallStatuses = listOf(
    "pending" to "Pending",
    "called" to "Called",
    "currently_working" to "Currently working",
    "follow_up" to "Follow up",
    "not_interested" to "Not interested",
    "wrong_number" to "Wrong number",
    "no_answer" to "No answer",
    "deal_done" to "Deal done"
)

private val CallListReviewStatuses = CallStatuses.filterNot { it.first == "pending" }

private val CALL_PROFILE_BUSINESS_OPTIONS = listOf(
    CALL_PROFILE_HOME_FURNISHING,
    CALL_PROFILE_OTHER
)

private val CALL_PROFILE_HF_SEGMENTS = listOf("Bed and Bath", "Only Home Furnishing", "Both")

/**
 * Unknown codes are humanised, so "left_voicemail" becomes "Left voicemail". Null becomes
 * "Pending".
 */
private fun statusLabel(raw: String?): String =
    CallStatuses.firstOrNull { it.first.equals(raw, ignoreCase = true) }?.second
        ?: (raw?.replace('_', ' ')?.replaceFirstChar { it.uppercase() } ?: "Pending")

private fun rowStatuses(row: CallListRow): List<String> {
    val multi = row.callStatuses
        ?.map { it.trim().lowercase() }
        ?.filter { it.isNotBlank() }
        ?.distinct()
        .orEmpty()
    if (multi.isNotEmpty()) return multi
    // A non-empty callStatuses list takes precedence over the single callStatus. A null or blank
    // value falls back to "pending".
    return listOf(row.callStatus?.trim()?.lowercase()?.ifBlank { null } ?: "pending")
}

private fun statusLabelsJoined(statuses: List<String>): String =
    statuses.joinToString(" · ") { statusLabel(it) }.ifBlank { "Pending" }

// Any status other than plain "pending" implies the call was made.
private fun withImplicitCalled(statuses: Set<String>): Set<String> {
    // An empty set stays empty rather than gaining "called".
    if (statuses.isEmpty() || statuses == setOf("pending")) return statuses
    return if ("called" in statuses) statuses else statuses + "called"
}

/**
 * Splits on commas, semicolons or newlines and keeps the first spelling of each case-insensitive
 * duplicate. For example, "A, b;a\n C" gives ["A", "b", "C"].
 */
private fun splitCatalogNames(raw: String?): List<String> =
    raw.orEmpty()
        .split(Regex("[,;\\n]+"))
        .map { it.trim().replace(Regex("\\s+"), " ") }
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase() }

private fun parseCallProfileNotes(profile: String): Pair<String?, String?> {
    val trimmed = profile.trim()
    if (trimmed.isEmpty()) return null to null
    if (trimmed == CALL_PROFILE_OTHER || trimmed.startsWith(CALL_PROFILE_OTHER)) {
        return CALL_PROFILE_OTHER to null
    }
    if (trimmed.contains("home furnishing", ignoreCase = true)) {
        // Segments are tried in list order and the first one found in the text wins.
        // Home-furnishing text with no known segment yields a null segment.
        val segment = CALL_PROFILE_HF_SEGMENTS.firstOrNull { trimmed.contains(it, ignoreCase = true) }
        return CALL_PROFILE_HOME_FURNISHING to segment
    }
    return null to null
}

/**
 * Produces text that parseCallProfileNotes maps back to the same business type and segment.
 */
private fun buildCallProfileNotes(businessType: String?, hfSegment: String?): String =
    when (businessType) {
        CALL_PROFILE_OTHER -> CALL_PROFILE_OTHER
        CALL_PROFILE_HOME_FURNISHING ->
            hfSegment?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { "$CALL_PROFILE_HOME_FURNISHING · $it" }
                ?: CALL_PROFILE_HOME_FURNISHING
        else -> ""
    }

private fun callProfileShowsExtendedFields(businessType: String?, hfSegment: String?): Boolean =
    businessType == CALL_PROFILE_HOME_FURNISHING &&
        (hfSegment == "Bed and Bath" || hfSegment == "Both")

private fun callProfileReadyToSave(businessType: String?, hfSegment: String?): Boolean =
    when (businessType) {
        CALL_PROFILE_OTHER -> true
        // Home furnishing cannot be saved until a segment is chosen.
        CALL_PROFILE_HOME_FURNISHING -> hfSegment != null
        else -> false
    }

private fun CallListRow.toFeedbackDraft(): CallListFeedbackDraft =
    CallListFeedbackDraft(
        rowStatuses(this).toSet(),
        profileNotes.orEmpty(),
        splitCatalogNames(brandsCarried).toSet(),
        splitCatalogNames(dealsIn).toSet(),
        feedbackNote.orEmpty()
    )
