package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a missing key yields disabled or blank values instead of null.
 */
data class HopPartyAdditionalField(
    val enabled: Boolean = false,
    val name: String = "",
    @SerializedName("show_in_print") val showInPrint: Boolean = false,
    val value: String = ""
)
