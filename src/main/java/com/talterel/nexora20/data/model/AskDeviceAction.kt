package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** Optional device directive returned with an answer. */
data class AskDeviceAction(
    val kind: String? = null,
    val name: String? = null,
    val phone: String? = null,
    @SerializedName("display_phone") val displayPhone: String? = null,
    val message: String? = null
)
