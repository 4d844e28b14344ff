package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class ApproachDistributorNoteRequest(
    @SerializedName("text") val text: String,
)
