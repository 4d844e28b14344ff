package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

/** Deletes a recorded batch, then triggers a reload. */
internal suspend fun undoManufacture(
    token: String, id: Long, msg: MutableState<String?>, reload: MutableState<Int>,
    err: MutableState<String?>,
) {
    // Bumping reload only on success lets observers refetch; a failed delete leaves msg unchanged
    // and sets err.
    runCatching { hopSendJson(token, "DELETE", "/api/v1/hop/manufacture/$id") }
        .onSuccess { msg.value = "Undone"; reload.value = reload.value + 1 }
        .onFailure { err.value = it.message }
}
