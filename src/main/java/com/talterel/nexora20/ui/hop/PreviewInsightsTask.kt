package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

private class PreviewInsightsTask(
    private val token: String,
    private val k: String,
    private val period: MutableState<Period>,
    private val ai: MutableState<List<String>>,
    private val aiBusy: MutableState<Boolean>,
) {
    suspend fun run() {
        val points = runCatching {
            val j = HopJsonApi.get(token, "/api/v1/hop/books/$k/insights?${reportPreviewQuery(k, period)}")
            val arr = j.asJsonObject.getAsJsonArray("points")
            arr.map { it.asString }
        }.getOrElse { listOf(it.message ?: "AI insights failed") }
        ai.value = points
        aiBusy.value = false
    }
}
