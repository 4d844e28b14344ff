package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Delete a document; the list reloads on success. */
internal suspend fun deleteStaffDoc(
    token: String, staffId: Long, did: Long,
    reload: MutableIntState, msg: MutableState<String?>
) {
    runCatching {
        // Any thrown error becomes the message text; the list is not reloaded on failure.
        HopJsonApi.delete(token, "/api/v1/hop/salary/staff/$staffId/docs/$did")
    }.onSuccess {
        reload.intValue = reload.intValue + 1
    }.onFailure { msg.value = it.message }
}
