package com.talterel.nexora20.ui.plan

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun buySubscriptionOrder(
    token: String,
    product: BillingProduct,
    waitingRenew: MutableState<Boolean>,
    waiting: MutableState<BillingOrder?>,
    context: Context,
    error: MutableState<String?>,
    busy: MutableState<String?>
) {
    runCatching { PlanApi.createSubscription(token, product.code) }
        .onSuccess { order ->
            waitingRenew.value = true
            // waitingRenew true marks the pending order as a renewing subscription.
            waiting.value = order
            openPage(context, error, order)
        }
        .onFailure { error.value = it.message }
    // Busy clears after either outcome.
    busy.value = null
}
