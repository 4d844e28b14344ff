package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Any field, including jobId, may be null if the server omits it.
 */
data class SoPackUploadResponse(
    @SerializedName("job_id")  val jobId: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("status")  val status: String?,
)
