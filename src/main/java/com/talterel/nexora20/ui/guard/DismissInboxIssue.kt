package com.talterel.nexora20.ui.guard

import androidx.compose.runtime.MutableState

/**
 * Sends the dismiss status; any error is discarded and never reported.
 */
internal suspend fun dismissInboxIssue(
    token: String,
    business: String,
    it: GuardIssue,
    reload: MutableState<Int>,
) {
    // Reload whether or not the status change succeeded.
    runCatching { GuardApi.setStatus(token, business, it.id, "dismiss") }
    reload.value++
}
