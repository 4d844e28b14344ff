package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

suspend fun submitPolicy(token: String, draftId: MutableState<Long>, reload: MutableState<Int>) {
    HopJsonApi.post(token, "/api/v1/hop/work/policies/${draftId.value}/submit", emptyMap<String, Any?>())
    // Runs only if the post returns; a thrown error skips the reload.
    reload.value++
}
