package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * followUpText is non-null and is always sent under the key "follow_up_text".
 */
data class GrievanceFollowUpRequest(
    @SerializedName("follow_up_text")
    val followUpText: String
)
