package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun saveGrievanceLimits(
    ctx: Context,
    t: MutableState<String>,
    m: MutableState<String>,
    g: MutableState<String>,
    lim: MutableState<JsonObject?>,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
    edit: MutableState<Boolean>
) {
    err.value = call(ctx) { tok -> postGrievanceLimits(tok, t, m, g, lim) }
    // busy clears on success and failure alike; edit mode ends only when call returns no error.
    busy.value = false
    if (err.value == null) edit.value = false
}
