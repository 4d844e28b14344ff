package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Any field may be null when the key is absent.
 */
data class ExecutiveHomeUser(
    val username: String?,
    val role: String?,
    @SerializedName("workspace_id")
    val workspaceId: String?
)
