package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class HopComplaint(
    val id: Long? = null,
    @SerializedName("customer_company") val customerCompany: String? = null,
    val subject: String? = null,
    val issue: String? = null,
    val status: String? = null,
    val priority: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val notes: String? = null,
    val feedback: String? = null,
    @SerializedName("assigned_to") val assignedTo: String? = null
) {
    /**
     * Falls back from subject to issue to "Complaint". An empty but non-null subject still wins
     * and gives a blank title.
     */
    fun title(): String = subject ?: issue ?: "Complaint"
}
