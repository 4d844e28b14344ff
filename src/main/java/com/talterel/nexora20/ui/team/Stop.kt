package com.talterel.nexora20.ui.team

/**
 * Absent coordinates read as 0.0 and absent minutes as 0.
 */
data class Stop(
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val from: String? = null,
    val to: String? = null,
    val minutes: Int = 0
)
