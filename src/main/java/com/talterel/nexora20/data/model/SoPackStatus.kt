package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * status is a free string, and nothing here restricts it to known values.
 */
data class SoPackStatus(
    @SerializedName("job_id")        val jobId: String?,
    @SerializedName("status")        val status: String?,
    @SerializedName("processed_at")  val processedAt: String? = null,
    @SerializedName("error_detail")  val errorDetail: String? = null,
    @SerializedName("so_number")     val soNumber: String? = null,
)
