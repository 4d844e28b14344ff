package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * "run" has no annotation, so its JSON key is the property name itself.
 */
data class SoDirectAmSaveData(
    @SerializedName("run_id") val runId: Long? = null,
    val run: OrderMatchRunSummary? = null,
    @SerializedName("article_master_match") val articleMasterMatch: ArticleMasterMatchSummary? = null,
)
