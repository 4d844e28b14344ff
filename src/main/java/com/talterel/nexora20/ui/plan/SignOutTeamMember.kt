package com.talterel.nexora20.ui.plan

import androidx.compose.runtime.MutableState

private suspend fun signOutTeamMember(
    token: String, member: TeamMember, error: MutableState<String?>, team: MutableState<TeamDashboard?>,
) {
    runCatching { PlanApi.signOutMember(token, member.id) }
        .onFailure { error.value = it.message }
    // Reloads whether or not the sign-out call failed.
    reload(token, team, error)
}
