package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ArticleMasterManualCreateRequest
import com.talterel.nexora20.data.model.ArticleMasterManualCreateResponse
import retrofit2.Response

/**
 * HTTP error statuses come back inside the Response; network failures still throw instead.
 */
internal suspend fun HopViewModel.requestManualArticleCreate(
    token: String,
    request: ArticleMasterManualCreateRequest,
): Response<ArticleMasterManualCreateResponse> = deps.repository.createArticleMasterManual(token, request)
