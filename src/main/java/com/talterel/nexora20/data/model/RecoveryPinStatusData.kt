package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * All-default parameters give a no-argument constructor, so absent flags read false.
 */
data class RecoveryPinStatusData(
    @SerializedName("has_recovery_pin") val hasRecoveryPin: Boolean = false,
    @SerializedName("has_secret_question") val hasSecretQuestion: Boolean = false
)
