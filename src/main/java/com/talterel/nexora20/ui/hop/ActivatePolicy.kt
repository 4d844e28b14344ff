package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

suspend fun activatePolicy(
    token: String,
    draftId: MutableState<Long>,
    draftRev: MutableState<Long?>,
    reload: MutableState<Int>
) {
    // expected_revision is sent only when a revision is known; otherwise the body is empty.
    val body = buildMap<String, Any> { draftRev.value?.let { put("expected_revision", it) } }
    HopJsonApi.post(token, "/api/v1/hop/work/policies/${draftId.value}/activate", body)
    reload.value++
}
