package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * Payload for creating a grievance; only emailSubject and linkTodoId are optional and default to
 * null.
 */
data class CreateGrievanceRequest(
    @SerializedName("distributor_id")
    val distributorId: Long,

    @SerializedName("problem_text")
    val problemText: String,

    @SerializedName("problem_date")
    val problemDate: String,

    @SerializedName("complaint_mode")
    val complaintMode: String,

    @SerializedName("email_subject")
    val emailSubject: String? = null,

    @SerializedName("link_todo_id")
    val linkTodoId: Long? = null
)
