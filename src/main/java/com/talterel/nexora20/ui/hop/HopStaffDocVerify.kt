package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Toggle the Verified mark on a document; the list reloads on success. */
internal suspend fun setStaffDocVerified(
    token: String, staffId: Long, did: Long, verified: Boolean,
    reload: MutableIntState, msg: MutableState<String?>
) {
    runCatching {
        // Sends the negation of verified, so callers pass the current state, not the wanted one.
        HopJsonApi.patch(token, "/api/v1/hop/salary/staff/$staffId/docs/$did", mapOf("verified" to !verified))
    }.onSuccess {
        // Only success bumps the counter, which signals the list to reload.
        reload.intValue = reload.intValue + 1
    }.onFailure { msg.value = it.message }
}
