package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Absent keys keep these defaults, but an explicit JSON null still yields null, so check connected
 * for null.
 */
data class StorageAccountInfo(
    val connected: Boolean? = false,
    val account: StorageAccountDetails? = null,
    @SerializedName("backup_ready") val backupReady: Boolean? = null,
    val folders: List<String>? = null,
    @SerializedName("backup_error") val backupError: String? = null,
    @SerializedName("nexora_folder_url") val nexoraFolderUrl: String? = null,
    @SerializedName("drive_account_email") val driveAccountEmail: String? = null,
)
