package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * saved stays null when the response omits it, distinct from false.
 */
data class UiThemeData(
    @SerializedName("theme") val theme: String?,
    @SerializedName("saved") val saved: Boolean? = null
)
