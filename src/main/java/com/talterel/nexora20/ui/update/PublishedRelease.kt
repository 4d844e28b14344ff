package com.talterel.nexora20.ui.update

import com.google.gson.annotations.SerializedName

/**
 * One entry of a release list; publishedAt stays a raw, unparsed string.
 */
data class PublishedRelease(
    @SerializedName("version_code") val versionCode: Int? = null,
    @SerializedName("version_name") val versionName: String? = null,
    val notes: String? = null,
    @SerializedName("published_at") val publishedAt: String? = null,
    val items: List<UpdateItem>? = null
)
