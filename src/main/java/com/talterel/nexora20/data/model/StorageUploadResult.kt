package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, which gives Gson a no-arg constructor, so absent keys stay
 * null.
 */
data class StorageUploadResult(
    @SerializedName("file_id") val fileId: String? = null,
    @SerializedName("file_name") val fileName: String? = null,
    @SerializedName("mime_type") val mimeType: String? = null,
    val folder: String? = null,
    @SerializedName("folder_id") val folderId: String? = null,
    val message: String? = null,
)
