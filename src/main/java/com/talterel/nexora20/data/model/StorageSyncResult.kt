package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Counts stay null when the response omits them, so null does not mean zero.
 */
data class StorageSyncResult(
    val message: String? = null,
    @SerializedName("files_synced") val filesSynced: Int? = null,
    @SerializedName("files_removed") val filesRemoved: Int? = null,
    @SerializedName("files_found") val filesFound: Int? = null,
)
