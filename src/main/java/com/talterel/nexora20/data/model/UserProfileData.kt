package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user's profile. All-default parameters give a no-argument constructor, so an empty
 * profile can stand before the first load.
 */
data class UserProfileData(
    @SerializedName("id") val id: Long? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("workspace_id") val workspaceId: String? = null,
    @SerializedName("is_workspace_owner") val isWorkspaceOwner: Boolean? = null,
    @SerializedName("ui_theme") val uiTheme: UiThemeData? = null,
)
