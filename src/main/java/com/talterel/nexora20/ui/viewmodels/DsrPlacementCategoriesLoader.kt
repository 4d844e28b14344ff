package com.talterel.nexora20.ui.viewmodels

class DsrPlacementCategoriesLoader(
    private val model: BdOperationsViewModel,
    private val uid: Long
) {
    /**
     * Key must match DsrPlacementCategoriesSaver; callers must handle a null result.
     */
    fun load(): List<String>? =
        model.deps.offlineCache.load(uid, "dsr_placement", DsrPlacementCategoriesType().type)
}
