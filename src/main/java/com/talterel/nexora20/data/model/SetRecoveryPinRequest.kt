package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * A String keeps leading zeros that a numeric type would drop.
 */
data class SetRecoveryPinRequest(
    @SerializedName("pin")
    val pin: String
)
