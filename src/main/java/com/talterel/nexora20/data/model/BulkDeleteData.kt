package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Both stay null when omitted; "deleted" binds by its property name.
 */
data class BulkDeleteData(
    val deleted: Int? = null,
    @SerializedName("deleted_tracking_id") val deletedTrackingId: Long? = null
)
