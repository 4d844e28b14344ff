package com.talterel.nexora20.data.model

import com.talterel.nexora20.ui.viewmodels.HopViewModel
import com.talterel.nexora20.data.model.OrderLifecycleDetail
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Loads all details in parallel and drops the ones that came back empty.
internal suspend fun HopViewModel.loadCiDistributorDetails(
    ids: List<Long>,
    token: String
): List<OrderLifecycleDetail> = coroutineScope {
    // Results keep the order of ids; if any load throws, the remaining loads are cancelled and the
    // error propagates.
    ids.map { orderId -> async { loadCiDistributorItem(token, orderId) } }
        .awaitAll()
        .filterNotNull()
}

// One tracking's detail, or null when the response carries no data.
private suspend fun HopViewModel.loadCiDistributorItem(
    token: String,
    orderId: Long
): OrderLifecycleDetail? = fetchOrderDetailResponse(token, orderId).body()?.data
