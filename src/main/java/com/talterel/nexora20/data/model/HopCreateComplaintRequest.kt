package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

// -- Complaints
data class HopCreateComplaintRequest(
    val issue: String,
    @SerializedName("customer_id") val customerId: Long? = null,
    @SerializedName("complaint_date") val complaintDate: String? = null,
    @SerializedName("assigned_to") val assignedTo: String? = null,
    val status: String? = "open",
    val priority: String? = null,
    val feedback: String? = null
)
