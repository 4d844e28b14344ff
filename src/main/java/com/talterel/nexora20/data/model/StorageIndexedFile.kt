package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Size and time can each arrive under several keys, any of which may be missing, so readers must
 * pick whichever is set. Timestamps stay unparsed strings.
 */
data class StorageIndexedFile(
    @SerializedName("file_id") val fileId: String? = null,
    @SerializedName("file_name") val fileName: String? = null,
    @SerializedName("file_type") val fileType: String? = null,
    @SerializedName("mime_type") val mimeType: String? = null,
    @SerializedName("folder_path") val folderPath: String? = null,
    @SerializedName("file_size_bytes") val fileSizeBytes: Long? = null,
    @SerializedName("file_size") val fileSize: Long? = null,
    @SerializedName("modified_at") val modifiedAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("last_synced") val lastSynced: String? = null,
)
