package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Any string is accepted here, and no fixed set of themes is enforced.
 */
data class SetUiThemeRequest(
    @SerializedName("theme")
    val theme: String
)
