package com.talterel.nexora20.ui.plan

/**
 * When a list key is missing, the list stays empty rather than null.
 */
data class TeamDashboard(
    val features: List<FeatureItem> = emptyList(),
    val members: List<TeamMember> = emptyList(),
)
