package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every key is bound through SerializedName; the has_* flags can be null, meaning absent rather
 * than false.
 */
data class OrderMatchSoDocument(
    @SerializedName("so_number") val soNumber: String? = null,
    @SerializedName("tracking_id") val trackingId: Long? = null,
    @SerializedName("so_drive_file_id") val soDriveFileId: String? = null,
    @SerializedName("ci_drive_file_id") val ciDriveFileId: String? = null,
    @SerializedName("has_so_pdf") val hasSoPdf: Boolean? = null,
    @SerializedName("has_ci_pdf") val hasCiPdf: Boolean? = null
)
