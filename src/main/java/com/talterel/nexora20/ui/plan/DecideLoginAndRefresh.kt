package com.talterel.nexora20.ui.plan

import androidx.compose.runtime.MutableState

private suspend fun decideLoginAndRefresh(
    token: String,
    r: LoginRequest,
    requests: MutableState<List<LoginRequest>>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Success drops the first entry, so r must be the list's head.
    runCatching { PlanApi.decideLogin(token, r.id, true) }
        .onSuccess { requests.value = requests.value.drop(1); error.value = null }
        .onFailure {
            error.value = it.message
            // On failure, refresh the pending requests, keeping the current list if that fails too
            requests.value = runCatching { PlanApi.loginRequests(token) }.getOrDefault(requests.value)
        }
    // Runs after success or failure, so busy always clears.
    busy.value = false
}
