package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

internal class ScreenInsightsTask(
    private val token: String,
    private val k: String,
    private val to: MutableState<String>,
    private val from: MutableState<String>,
    private val party: MutableState<Pair<String, String>?>,
    private val item: MutableState<Pair<Long, String>?>,
    private val insights: MutableState<List<String>?>,
    private val aiBusy: MutableState<Boolean>,
) {
    suspend fun run() {
        val r = runCatching {
            val j = HopJsonApi.get(
                token,
                "/api/v1/hop/books/$k/insights?${hopReportsScreenQuery(to, from, party, item, k)}",
            )
            j.asJsonObject.getAsJsonArray("points").map { it.asString }
        }
        // A failed request or parse yields a one-item list with the error message, replacing
        // earlier insights.
        val points = r.getOrElse { listOf(it.message ?: "AI insights failed") }
        insights.value = points
        // Cleared on both success and failure, after insights is set.
        aiBusy.value = false
    }
}
