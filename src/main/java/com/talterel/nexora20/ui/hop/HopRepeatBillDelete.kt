package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonElement
import com.talterel.nexora20.R

suspend fun hopRepeatBillDelete(tok: String, r: JsonElement, ctx: Context, stop: MutableState<JsonElement?>, reload: MutableState<Int>) {
    // The same dot trimming as for saving applies to the id here.
    runCatching { HopJsonApi.delete(tok, "/api/v1/hop/recurring/${s(r, "id").substringBefore(".")}") }.onSuccess {
        // The selection is cleared and the count bumped only when the delete succeeds.
        stop.value = null
        toast(ctx, ctx.getString(R.string.repeat_stopped))
        reload.value = reload.value + 1
    }.onFailure { toast(ctx, it.message ?: "") }
}
