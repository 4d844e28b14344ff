package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.AskNexoraResponse
import retrofit2.Response

/**
 * Returns the raw Retrofit response, so callers check status and body themselves.
 */
internal suspend fun HopViewModel.requestAskNexora(
    token: String,
    trimmed: String,
    followUpContext: String,
    viaVoice: Boolean,
): Response<AskNexoraResponse> = deps.repository.askNexora(token, trimmed, followUpContext, viaVoice)
