package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * The workspace's company profile as saved by SaveCompanyProfileRequest.
 */
data class CompanyProfileData(
    @SerializedName("company_name") val companyName: String? = null,
    @SerializedName("gst_number") val gstNumber: String? = null,
)
