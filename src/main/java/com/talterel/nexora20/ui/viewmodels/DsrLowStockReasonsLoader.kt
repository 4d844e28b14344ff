package com.talterel.nexora20.ui.viewmodels

class DsrLowStockReasonsLoader(
    private val model: BdOperationsViewModel,
    private val uid: Long
) {
    /**
     * Key must match DsrLowStockReasonsSaver; callers must handle a null result.
     */
    fun load(): List<String>? =
        model.deps.offlineCache.load(uid, "dsr_low_stock", DsrLowStockReasonsType().type)
}
