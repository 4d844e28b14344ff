package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

internal suspend fun deleteClaimLine(onChanged: () -> Unit, token: String, id: Long, lid: Long, err: MutableState<String?>, busy: MutableState<Boolean>, reload: MutableState<Int>) {
    // A failed delete only sets err; the reset and reload below still run.
    try { HopJsonApi.delete(token, "/api/v1/hop/front/claims/$id/lines/$lid") } catch (e: Throwable) { err.value = e.message }
    busy.value = false; reload.value = reload.value + 1; onChanged()
}
