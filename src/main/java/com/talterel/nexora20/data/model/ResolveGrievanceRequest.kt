package com.talterel.nexora20.data.model

import com.google.gson.annotations.SerializedName

/**
 * The single field goes out under the JSON key solution_text.
 */
data class ResolveGrievanceRequest(
    @SerializedName("solution_text") val solutionText: String,
)
