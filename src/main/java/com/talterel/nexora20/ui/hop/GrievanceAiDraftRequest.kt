package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

internal suspend fun requestGrievanceAiDraft(tok: String, id: Long, reply: MutableState<String>) {
    val o = HopJsonApi.post(tok, "/api/v1/hop/feedback/$id/ai-draft", emptyMap<String, Any>()).asJsonObject
    // The draft replaces whatever reply text is already there.
    reply.value = o.str("reply")
}
