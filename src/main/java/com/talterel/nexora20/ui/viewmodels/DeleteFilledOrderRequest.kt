package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.SimpleStatusResponse
import retrofit2.Response

/**
 * Returns the repository's Response as is, with no status check here.
 */
internal suspend fun OrderDeskViewModel.requestDeleteFilledOrder(
    token: String,
    orderId: Long
): Response<SimpleStatusResponse> = deps.repository.deleteFilledOrder(token, orderId)
