package com.talterel.nexora20.ui.plan

import androidx.compose.runtime.MutableState

internal suspend fun redeemTask(
    token: String,
    code: MutableState<String>,
    onRedeemed: (PlanStatus) -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { PlanApi.redeem(token, code.value) }
        .onSuccess(onRedeemed)
        .onFailure { error.value = it.message }
    // A success leaves any earlier error in place; busy clears either way.
    busy.value = false
}
