package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * oauthUrl has no default, and Gson leaves any absent field null.
 */
data class StorageConnectData(
    @SerializedName("oauth_url") val oauthUrl: String?,
    val message: String? = null,
    val state: String? = null,
)
