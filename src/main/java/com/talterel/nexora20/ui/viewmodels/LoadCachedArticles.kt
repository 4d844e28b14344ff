package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ArticleMaster

/**
 * TypeToken subclass keeps the ArticleMaster element type past erasure for Gson.
 */
internal fun HopViewModel.loadCachedArticles(uid: Long): List<ArticleMaster>? =
    deps.offlineCache.load(
        uid,
        "articles",
        ArticleMasterListTypeToken().type,
    )
