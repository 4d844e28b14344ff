package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Connected storage account; every field is nullable, and SerializedName maps snake_case JSON
 * keys.
 */
data class StorageAccountDetails(
    val id            : Long?    = null,
    @SerializedName("provider_type") val providerType  : String? = null,
    @SerializedName("sync_status")   val syncStatus    : String? = null,
    @SerializedName("workspace_id")  val workspaceId   : String? = null,
    @SerializedName("connected_at")  val connectedAt   : String? = null,
)
