package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject

/** Validates the policy values. Errors + warnings, one checklist. */
suspend fun validatePolicy(
    token: String,
    vals: SnapshotStateMap<String, Any?>,
    pol: MutableState<JsonObject?>,
    problems: MutableState<List<String>>
) {
    val r = HopJsonApi.post(token, "/api/v1/hop/work/policies/validate", mapOf("values" to policyBody(vals, pol)))
        .asJsonObject
    // Errors are listed before warnings, and a missing array counts as empty rather than failing.
    problems.value = (r["errors"]?.asJsonArray?.map { "✖ " + it.asString } ?: emptyList()) +
            (r["warnings"]?.asJsonArray?.map { "⚠ " + it.asString } ?: emptyList())
    // An empty result becomes one success line, so the checklist never shows blank.
    if (problems.value.isEmpty()) problems.value = listOf("✔ No problems found")
}

/** The values to check: the policy's saved values with the edited ones over them. */
internal fun policyBody(vals: SnapshotStateMap<String, Any?>, pol: MutableState<JsonObject?>): Map<String, Any?> {
    val saved = pol.value?.getAsJsonObject("values")?.entrySet()?.associate { (k, v) ->
        k to (if (v.isJsonPrimitive) v.asJsonPrimitive.let { p -> if (p.isBoolean) p.asBoolean else if (p.isNumber) p.asNumber else p.asString } else null)
    } ?: emptyMap()
    return saved + vals
}
