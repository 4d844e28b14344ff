package com.talterel.nexora20.ui.plan

import androidx.compose.runtime.MutableState

// Loads the invite desk; a failure leaves it empty.
private suspend fun inviteDeskTaskAlt(token: String, desk: MutableState<InviteDesk?>) {
    // Overwrites any previously loaded desk, so a failed reload discards it.
    desk.value = runCatching { PlanApi.inviteDesk(token) }.getOrNull()
}
