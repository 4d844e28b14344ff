package com.talterel.nexora20.ui.plan

import androidx.compose.runtime.MutableState

internal suspend fun saveTeamMemberAccess(
    token: String, member: TeamMember, dashboard: TeamDashboard,
    chosen: MutableState<Set<String>>, error: MutableState<String?>,
    open: MutableState<Long?>, team: MutableState<TeamDashboard?>,
) {
    runCatching {
        val all = dashboard.features.map { it.key }
        // Keeps catalog order, limited to the chosen keys
        val selected = all.filter { it in chosen.value }
        PlanApi.setMemberAccess(token, member.id, selected)
    }.onFailure { error.value = it.message }
    // The editor closes and the team reloads even when saving failed, so the list shows the
    // server's current state.
    open.value = null
    reload(token, team, error)
}
