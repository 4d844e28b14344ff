package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ArticleMaster

internal fun HopViewModel.cacheArticles(uid: Long?, list: List<ArticleMaster>) {
    // Key "articles" must match the one loadCachedArticles reads back.
    deps.offlineCache.save(uid ?: 0L, "articles", list)
}
