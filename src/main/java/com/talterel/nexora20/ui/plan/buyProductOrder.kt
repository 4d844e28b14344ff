package com.talterel.nexora20.ui.plan

import android.content.Context

import androidx.compose.runtime.MutableState

// 创建一次性买断订单。
internal suspend fun buyProductOrder(
    token: String,
    product: BillingProduct,
    waitingRenew: MutableState<Boolean>,
    waiting: MutableState<BillingOrder?>,
    context: Context,
    error: MutableState<String?>,
    busy: MutableState<String?>
) {
    runCatching { PlanApi.createOrder(token, product.code) }
        .onSuccess { order ->
            waitingRenew.value = false
            // waitingRenew false marks the pending order as one-time, not renewing.
            waiting.value = order
            openPage(context, error, order)
        }
        .onFailure { error.value = it.message }
    // Reached after either branch, so busy clears whether creation succeeded or failed.
    busy.value = null
}
