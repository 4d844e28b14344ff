package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun saveGrievanceAiDraft(
    ctx: Context,
    id: Long,
    reply: MutableState<String>,
    err: MutableState<String?>,
    aiBusy: MutableState<Boolean>
) {
    err.value = call(ctx) { tok -> requestGrievanceAiDraft(tok, id, reply) }
    // aiBusy clears whether the draft request failed or not.
    aiBusy.value = false
}
