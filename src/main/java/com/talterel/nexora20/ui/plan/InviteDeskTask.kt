package com.talterel.nexora20.ui.plan

import androidx.compose.runtime.MutableState

internal suspend fun inviteDeskTask(token: String, desk: MutableState<InviteDesk?>) {
    // Any failure replaces the previous desk with null instead of keeping it.
    desk.value = runCatching { PlanApi.inviteDesk(token) }.getOrNull()
}
