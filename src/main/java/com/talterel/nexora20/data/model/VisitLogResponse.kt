/*
 * Gson-parsed reply to a visit log; every field may be null.
 */
package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class VisitLogResponse(
    val id: Long?,
    val message: String?,
    @SerializedName("visit_time") val visitTime: String?
)
