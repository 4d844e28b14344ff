package com.talterel.nexora20.data.model

/**
 * message may be null when the error body carries no text.
 */
data class GrievanceError(
    val message: String? = null
)
