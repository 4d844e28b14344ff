package com.talterel.nexora20.ui.plan

import androidx.compose.runtime.MutableState

internal suspend fun cancelSubscriptionAndReload(
    token: String,
    subscription: BillingSubscription,
    reloadKey: MutableState<Int>,
    error: MutableState<String?>
) {
    // Only success bumps reloadKey to force a reload; failure just sets error.
    runCatching { PlanApi.cancelSubscription(token, subscription.token) }
        .onSuccess { reloadKey.value = reloadKey.value + 1 }
        .onFailure { error.value = it.message }
}
