package com.talterel.nexora20.ui.team

/**
 * One day of a member's track: duty windows, route points, stops,
 * distance in km and work events.
 */
data class MemberDay(
    val date: String = "",
    val duty: List<DutyWindow> = emptyList(),
    val points: List<RoutePoint> = emptyList(),
    val stops: List<Stop> = emptyList(),
    val km: Double = 0.0,
    val work: Map<String, List<Map<String, Any?>>> = emptyMap(),
)
