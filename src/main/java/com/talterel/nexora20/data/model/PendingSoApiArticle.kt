package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so an absent or null JSON key stays null rather than zero.
 */
data class PendingSoApiArticle(
    val name: String? = null,
    @SerializedName("so_qty") val soQty: Double? = null,
    @SerializedName("so_net") val soNet: Double? = null,
    @SerializedName("pending_qty") val pendingQty: Double? = null,
    @SerializedName("pending_net") val pendingNet: Double? = null
)
