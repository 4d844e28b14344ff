package com.talterel.nexora20.ui.viewmodels

class DsrMainCategoriesLoader(
    private val model: BdOperationsViewModel,
    private val uid: Long
) {
    /**
     * Key must match DsrMainCategoriesSaver; callers must handle a null result.
     */
    fun load(): List<String>? =
        model.deps.offlineCache.load(uid, "dsr_categories", DsrMainCategoriesType().type)
}
