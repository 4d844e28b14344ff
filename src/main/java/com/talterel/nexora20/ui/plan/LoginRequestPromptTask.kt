package com.talterel.nexora20.ui.plan

import androidx.compose.runtime.MutableState

// Rejects the most-recent login request from another device. On success
// the prompt is dropped; on failure the request list is re-fetched so a
// stale request clears instead of lingering.
private suspend fun loginRequestPromptTask(
    token: String,
    req: LoginRequest,
    requests: MutableState<List<LoginRequest>>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { PlanApi.decideLogin(token, req.id, false) }
        .onSuccess {
            // Drops the head, not req by id, so req must be the first entry.
            requests.value = requests.value.drop(1)
            error.value = null
        }
        .onFailure {
            error.value = it.message
            // Best-effort: the current list stays if this fails too.
            runCatching { PlanApi.loginRequests(token) }
                .onSuccess { requests.value = it }
        }
    // Cleared on both outcomes, only after any refetch has finished.
    busy.value = false
}
