package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ArticleMasterListResponse
import retrofit2.Response

/**
 * Raw Retrofit response; check isSuccessful before reading the list body.
 */
internal suspend fun HopViewModel.requestArticleMasterList(token: String): Response<ArticleMasterListResponse> =
    deps.repository.getArticleMasterList(token)
