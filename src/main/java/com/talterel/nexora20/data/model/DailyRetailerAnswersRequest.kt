package com.talterel.nexora20.data.model

/** Request body: `{ "qa": [ ... ] }`. */
data class DailyRetailerAnswersRequest(
    val qa: List<DailyRetailerQa>,
)
