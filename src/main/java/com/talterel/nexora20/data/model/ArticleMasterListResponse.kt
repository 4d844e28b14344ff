package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * canEdit is null when "can_edit" is absent, which differs from false. Callers must handle null
 * articles and count.
 */
data class ArticleMasterListResponse(
    val articles: List<ArticleMaster>?,
    val count: Int?,
    @SerializedName("can_edit") val canEdit: Boolean? = null
)
