package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class TaAddManualCategoryRequest(
    @SerializedName("name") val name: String,
)
