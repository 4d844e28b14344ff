package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

data class HopSample(
    val id: Long? = null,
    @SerializedName("sample_name")        val sampleName: String? = null,
    @SerializedName("customer_company")   val customerCompany: String? = null,
    @SerializedName("project_name")       val projectName: String? = null,
    @SerializedName("sent_at")            val sentAt: String? = null,
    val courier: String? = null,
    @SerializedName("tracking_number")    val trackingNumber: String? = null,
    @SerializedName("return_status")      val returnStatus: String? = null,
    @SerializedName("approval_status")    val approvalStatus: String? = null,
    val notes: String? = null,
    val items: List<HopSampleItem>? = null
)
