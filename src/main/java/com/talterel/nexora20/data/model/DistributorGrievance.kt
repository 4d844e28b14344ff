package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the snake_case JSON keys. Every parameter has a default, so a no-argument constructor
 * exists: a missing status key stays "open", while an explicit null overrides it. Timestamps stay
 * unparsed strings.
 */
data class DistributorGrievance(
    val id: Long? = null,
    @SerializedName("workspace_id") val workspaceId: String? = null,
    @SerializedName("user_id") val userId: Long? = null,
    @SerializedName("distributor_id") val distributorId: Long? = null,
    @SerializedName("distributor_name") val distributorName: String? = null,
    @SerializedName("problem_text") val problemText: String? = null,
    @SerializedName("problem_date") val problemDate: String? = null,
    @SerializedName("complaint_mode") val complaintMode: String? = null,
    @SerializedName("email_sent_at") val emailSentAt: String? = null,
    @SerializedName("email_subject") val emailSubject: String? = null,
    val status: String? = "open",
    @SerializedName("is_open") val isOpen: Boolean? = null,
    @SerializedName("solution_text") val solutionText: String? = null,
    @SerializedName("follow_ups") val followUps: List<GrievanceFollowUp>? = null,
    @SerializedName("linked_todo_id") val linkedTodoId: Long? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("closed_at") val closedAt: String? = null,
)
