package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun rateTicket(
    ctx: Context,
    onChanged: () -> Unit,
    id: Long,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // A null result from call is treated as success below.
    err.value = call(ctx) { t ->
        HopJsonApi.post(t, "/api/v1/hop/feedback/$id/rate", mapOf("rating" to 1))
    }
    busy.value = false
    // onChanged runs only after a successful rating.
    if (err.value == null) onChanged()
}
