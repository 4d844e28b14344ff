package com.talterel.nexora20.ui.update

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so callers must handle null for each, including the flags that have
 * defaults.
 */
data class AppRelease(
    val available: Boolean? = false,
    @SerializedName("version_code") val versionCode: Int? = null,
    @SerializedName("version_name") val versionName: String? = null,
    val notes: String? = null,
    val sha256: String? = null,
    @SerializedName("size_bytes") val sizeBytes: Long? = null,
    val mandatory: Boolean? = false,
    @SerializedName("min_version_code") val minVersionCode: Int? = null,
    @SerializedName("download_path") val downloadPath: String? = null,
    val relevant: Boolean? = true,
    val items: List<UpdateItem>? = null
)
