package com.talterel.nexora20.data.model

/**
 * Every field is nullable with a default, so a key absent from the JSON stays null instead of
 * failing the parse.
 */
data class GrievanceFollowUpResponse(
    val success: Boolean? = null,
    val reopened: Boolean? = null,
    val data: DistributorGrievance? = null,
    val error: GrievanceError? = null
)
