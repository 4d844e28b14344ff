package com.talterel.nexora20.ui.viewmodels

import com.google.gson.reflect.TypeToken
import com.talterel.nexora20.data.model.DistributorPaymentStatusItem

internal suspend fun BdOperationsViewModel.loadCachedDistributorPaymentStatus(uid: Long): List<DistributorPaymentStatusItem>? {
    // An anonymous TypeToken subclass keeps the list's element type, which erasure would otherwise
    // drop.
    val type = object : TypeToken<List<DistributorPaymentStatusItem>>() {}.type
    return deps.offlineCache.load(uid, "distributor_payment_status", type)
}
