package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.DistributorPaymentStatusItem

internal suspend fun saveDistributorPaymentStatus(
    model: BdOperationsViewModel,
    uid: Long,
    list: List<DistributorPaymentStatusItem>,
) {
    // Stored under its own key, separate from the call list batches.
    model.deps.offlineCache.save(uid, "distributor_payment_status", list)
}
