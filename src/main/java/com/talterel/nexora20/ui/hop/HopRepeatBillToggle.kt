package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonElement
import com.talterel.nexora20.R

suspend fun hopRepeatBillToggle(tok: String, r: JsonElement, active: Boolean, ctx: Context, reload: MutableState<Int>) {
    // Sends the opposite of the current state, so true pauses and false resumes.
    runCatching { HopJsonApi.patch(tok, "/api/v1/hop/recurring/${s(r, "id").substringBefore(".")}", mapOf("active" to !active)) }.onSuccess {
        toast(ctx, ctx.getString(if (active) R.string.repeat_paused else R.string.repeat_resumed))
        reload.value = reload.value + 1
    }.onFailure { toast(ctx, it.message ?: "") }
}
