package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Daily retailer call queue: the retailers to call, the question set to ask
 * on each call, and the pacing values (target / count).
 */
data class DailyRetailerQueueData(
    val queue: List<DailyRetailerCallItem>? = null,
    val count: Int? = null,
    val target: Int? = null,
    val questions: List<DailyCallQuestion>? = null,
    @SerializedName("question_refs")
    val questionRefs: List<String>? = null,
    @SerializedName("ist_today")
    val istToday: String? = null,
    @SerializedName("removed_status")
    val removedStatus: String? = null
)
