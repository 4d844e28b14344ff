package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

internal suspend fun loadDistAiInsights(
    token: String, month: String,
    points: MutableState<List<String>>, err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        val j = HopJsonApi.get(token, "/api/v1/hop/salary/insights?month=$month").asJsonObject
        // A response without "points" yields an empty list instead of an error.
        j.get("points")?.asJsonArray?.map { it.asString } ?: emptyList()
    }.onSuccess { points.value = it }.onFailure { err.value = it.message }
    // Cleared on both outcomes.
    busy.value = false
}
