package com.talterel.nexora20.ui.viewmodels

/**
 * Entries are keyed per uid under "dsr_brands", and any reader must use the same key.
 */
internal suspend fun BdOperationsViewModel.saveDsrCompetitorBrands(uid: Long, brands: List<String>) {
    deps.offlineCache.save(uid, "dsr_brands", brands)
}
