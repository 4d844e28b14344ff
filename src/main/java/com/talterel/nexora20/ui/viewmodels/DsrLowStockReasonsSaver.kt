package com.talterel.nexora20.ui.viewmodels

class DsrLowStockReasonsSaver(
    private val model: BdOperationsViewModel,
    private val uid: Long,
    private val reasons: List<String>
) {
    fun save() {
        // Key must stay equal to the one DsrLowStockReasonsLoader reads back.
        model.deps.offlineCache.save(uid, "dsr_low_stock", reasons)
    }
}
