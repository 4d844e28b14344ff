package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * Runs after success or failure alike, so busy always clears and the list always reloads.
 */
internal suspend fun deleteClaimFile(onChanged: () -> Unit, token: String, id: Long, f: JsonObject, err: MutableState<String?>, busy: MutableState<Boolean>, reload: MutableState<Int>) {
    try { HopJsonApi.delete(token, "/api/v1/hop/front/claims/$id/files/${f.ws("id")}") } catch (e: Throwable) { err.value = e.message }
    busy.value = false; reload.value = reload.value + 1; onChanged()
}
