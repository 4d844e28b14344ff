package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/** Body of the firm data wipe; the login password confirms it. */
data class HopWipeRequest(
    @SerializedName("password") val password: String,
    @SerializedName("delete_notes") val deleteNotes: Boolean = false,
)

/** Reply of the firm data wipe; message may be absent. */
data class HopWipeResult(
    val message: String? = null,
)
