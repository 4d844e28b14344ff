package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * One member of the workspace team list.
 */
data class WorkspaceUserData(
    @SerializedName("id") val id: Long? = null,
    @SerializedName("username") val username: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("role") val role: String? = null,
)

/**
 * One page of the team list; RetrofitClient builds it from either the paged object or a bare array.
 */
data class WorkspaceUsersPageData(
    val items: List<WorkspaceUserData>,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
    val stats: WorkspaceUserStats?,
)

/**
 * Team counts sent with a page; all-default parameters give a no-argument constructor.
 */
data class WorkspaceUserStats(
    @SerializedName("total") val total: Int = 0,
)
