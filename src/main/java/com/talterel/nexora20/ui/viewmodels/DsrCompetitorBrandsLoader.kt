package com.talterel.nexora20.ui.viewmodels

class DsrCompetitorBrandsLoader(
    private val model: BdOperationsViewModel,
    private val uid: Long
) {
    /**
     * Reads this uid's "dsr_brands" entry; callers must handle a null result.
     */
    fun load(): List<String>? =
        model.deps.offlineCache.load(uid, "dsr_brands", DsrCompetitorBrandsType().type)
}
