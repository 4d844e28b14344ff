package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable with a default, so a response missing any key still parses.
 */
data class HopPartyDupConfirmBody(
    val success: Boolean? = null,
    @SerializedName("requires_confirmation")
    val requiresConfirmation: Boolean? = null,
    val message: String? = null,
    val data: HopPartyDupCheckData? = null,
    val error: ApiError? = null
)
