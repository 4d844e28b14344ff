package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun loadBankStatement(
    token: String, sid: Long, open: MutableState<JsonObject?>, picked: MutableState<Set<Long>>,
    tab: MutableState<String>, err: MutableState<String?>, busy: MutableState<String?>,
) {
    runCatching { HopJsonApi.get(token, "/api/v1/hop/bank-statements/$sid").asJsonObject }
        .onSuccess { showStatement(open, picked, tab, it) }
        .onFailure { err.value = it.message }
    // busy is cleared after both success and failure, so the busy state never stays set.
    busy.value = null
}
