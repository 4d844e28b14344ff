package com.talterel.nexora20.ui.team

/**
 * Absent coordinates read as 0.0, not null, so check before plotting.
 */
data class RoutePoint(
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val at: String? = null
)
