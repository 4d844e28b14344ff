package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** A note attached to an [ApproachDistributor]. */
data class ApproachDistributorNote(
    val id: String? = null,
    val text: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val username: String? = null,
    @SerializedName("user_id") val userId: Long? = null
)
