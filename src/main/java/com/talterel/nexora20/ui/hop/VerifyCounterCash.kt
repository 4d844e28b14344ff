package com.talterel.nexora20.ui.hop

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal suspend fun verifyCounterCash(token: String, f: JsonObject, handed: MutableState<String>,
                                      ctx: Context, onDone: () -> Unit, err: MutableState<String?>, busy: MutableState<Boolean>) {
    runCatching {
        // A non-numeric handed amount is sent as null. Busy is cleared only on failure; success
        // calls onDone instead.
        HopJsonApi.post(token, "/api/v1/hop/front/receipts/counter/verify", mapOf(
            "user_id" to wl(f, "user_id"), "day" to ws(f, "date"),
            "handed_over" to handed.value.toDoubleOrNull()))
    }.onSuccess { Toast.makeText(ctx, "Counter cash verified", Toast.LENGTH_SHORT).show(); onDone() }
        .onFailure { err.value = it.message ?: "Could not verify"; busy.value = false }
}
