package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** Body of the delete-selected endpoints: the ids to delete. */
data class IdsRequest(
    @SerializedName("ids") val ids: List<Long>,
)
