package com.talterel.nexora20.ui.viewmodels

/**
 * articleId is passed straight through; the response is returned unchecked.
 */
internal suspend inline fun HopViewModel.openArticleByIdDetailResponse(
    token: String,
    articleId: Long,
) = deps.repository.getArticleMaster(token, articleId)
