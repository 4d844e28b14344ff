package com.talterel.nexora20.util

import com.talterel.nexora20.data.model.DsrMarketVisit

import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Find the most recent non-draft visit for the same party (distributor / retailer),
 * matched by IDs and/or name.
 */
fun findLastVisitForParty(
    visits: List<DsrMarketVisit>,
    visitFocus: String,
    distributorId: Long?,
    retailerId: Long?,
    customerName: String,
    excludeVisitId: Long? = null
): DsrMarketVisit? {
    // Lowercasing with Locale.US keeps name matching independent of the device locale. Names are
    // compared trimmed and case-insensitively.
    val nameNeedle = customerName.trim().lowercase(java.util.Locale.US)
    val candidates = visits.asSequence()
        .filter { it.isDraft != true }
        .filter { excludeVisitId == null || it.id != excludeVisitId }
        .filter { v ->
            when (visitFocus) {
                "Distributor visit" -> {
                    when {
                        distributorId != null && v.linkedDistributorId == distributorId -> true
                        // A distributor visit matches by linked ID or by exact name. A blank name
                        // never matches by name.
                        nameNeedle.isNotBlank() && v.customerName?.trim()?.lowercase(java.util.Locale.US) == nameNeedle -> true
                        else -> false
                    }
                }
                "Retailer visit" -> {
                    when {
                        // For retailer visits the retailer ID is tried first, then the name.
                        retailerId != null && v.linkedRetailerId == retailerId -> true
                        distributorId != null && v.linkedDistributorId == distributorId &&
                            nameNeedle.isNotBlank() &&
                            v.customerName?.trim()?.lowercase(java.util.Locale.US) == nameNeedle -> true
                        nameNeedle.isNotBlank() &&
                            v.customerName?.trim()?.lowercase(java.util.Locale.US) == nameNeedle -> true
                        else -> false
                    }
                }
                else -> false
            }
        }
    return candidates
        .sortedWith(
            compareByDescending<DsrMarketVisit> { it.visitDate ?: "" }
                .thenByDescending { it.id ?: 0L }
        )
        .firstOrNull()
}

fun formatVisitDateLabel(iso: String?): String {
    if (iso.isNullOrBlank()) return "—"
    return try {
        // SimpleDateFormat is not thread-safe, so new instances are built on each call. Only the
        // first 10 characters are parsed, so a timestamp such as "yyyy-MM-ddTHH:mm" is reduced to
        // its date part.
        val inFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val outFmt = SimpleDateFormat("dd MMM yyyy", Locale.US)
        // If the input cannot be parsed, the raw first 10 characters are shown instead of failing.
        val d = inFmt.parse(iso.take(10)) ?: return iso.take(10)
        outFmt.format(d)
    } catch (_: Exception) {
        iso.take(10)
    }
}

/**
 * Short summary lines for a visit. Uses persisted columns first; enriches from
 * [DsrMarketVisit.visitIntelJson] when present.
 */
fun lastVisitConversationLines(visit: DsrMarketVisit): List<String> {
    val out = mutableListOf<String>()
    // Column values come first, so they keep their position ahead of the JSON-derived lines.
    visit.smRemarks?.trim()?.takeIf { it.isNotEmpty() }?.let { out.add("SM remarks: $it") }
    visit.retailerFeedback?.trim()?.takeIf { it.isNotEmpty() }?.let { out.add("Feedback: $it") }
    val raw = visit.visitIntelJson
    if (!raw.isNullOrBlank()) {
        try {
            val j = JSONObject(raw)
            fun addIntelKey(key: String, label: String) {
                if (!j.has(key) || j.isNull(key)) return
                // Null, empty or "null" values yield no line.
                val text = formatIntelSnippet(j.get(key)) ?: return
                if (text.isNotBlank()) out.add("$label: $text")
            }
            addIntelKey("issue_detail", "Issue discussed")
            addIntelKey("expects_from_bd", "Expected from BD")
            addIntelKey("bd_sells_well", "BD selling well")
            addIntelKey("bd_not_moving", "BD not moving")
            addIntelKey("sm_remarks", "SM remarks")
            addIntelKey("next_action", "Next action")
            addIntelKey("retailer_response", "Response")
            addIntelKey("area_market_notes", "Market notes")
            if (j.has("top_selling_brands") && !j.isNull("top_selling_brands")) {
                val list = jsonStringList(j.opt("top_selling_brands"))
                if (list.isNotEmpty()) out.add("Top brands: ${list.joinToString(", ")}")
            }
            if (j.has("issues") && !j.isNull("issues")) {
                val list = jsonStringList(j.opt("issues"))
                if (list.isNotEmpty()) out.add("Issues: ${list.joinToString(", ")}")
            }
        } catch (_: Exception) {
            // Unparsable intel JSON is ignored; the column-based lines remain.
        }
    }
    // Trimming and distinct drop exact repeats, keeping the first occurrence. For example,
    // "sm_remarks" with the same text as the column adds no second line.
    return out.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
}

private fun formatIntelSnippet(value: Any?): String? {
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is JSONArray -> jsonStringList(value).joinToString(", ").takeIf { it.isNotBlank() }
        is JSONObject -> value.keys().asSequence()
            .joinToString(", ") { "${it}: ${value.opt(it)}" }
            .takeIf { it.isNotBlank() }
        else -> value.toString().trim().takeIf { it.isNotEmpty() && it != "null" }
    }
}

private fun jsonStringList(raw: Any?): List<String> = when (raw) {
    is JSONArray -> (0 until raw.length()).mapNotNull { idx -> raw.optString(idx).trim().takeIf { it.isNotEmpty() } }
    is String -> raw.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }
    else -> emptyList()
}
