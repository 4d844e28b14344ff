package com.talterel.nexora20.ui.viewmodels

class DsrMainCategoriesSaver(
    private val model: BdOperationsViewModel,
    private val uid: Long,
    private val cats: List<String>
) {
    fun save() {
        // Key must stay equal to the one DsrMainCategoriesLoader reads back.
        model.deps.offlineCache.save(uid, "dsr_categories", cats)
    }
}
