package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * gstNumber defaults to null, letting callers pass only the company name.
 */
data class SaveCompanyProfileRequest(
    @SerializedName("company_name") val companyName: String,
    @SerializedName("gst_number") val gstNumber: String? = null
)
