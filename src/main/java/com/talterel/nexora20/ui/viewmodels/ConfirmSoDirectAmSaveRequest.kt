package com.talterel.nexora20.ui.viewmodels

import com.google.gson.JsonObject
import com.talterel.nexora20.data.model.SoDirectAmConfirmPrompt
import com.talterel.nexora20.data.model.SoDirectAmSaveRequest
import com.talterel.nexora20.data.model.SoDirectAmSaveResponse
import retrofit2.Response

/**
 * If prompt is null, the AM code, category, season and buyer label all go out null, but
 * confirmSupportedAmSelection is still sent as true.
 */
internal suspend fun OrderDeskViewModel.requestSoDirectAmSave(
    token: String,
    payload: JsonObject,
    prompt: SoDirectAmConfirmPrompt?,
    sourceName: String?
): Response<SoDirectAmSaveResponse> = deps.repository.saveSoDirectAmMatch(
    token = token,
    body = SoDirectAmSaveRequest(
        soPack = payload,
        soBuyerLabel = prompt?.buyerLabel,
        soSourceFilename = sourceName,
        category = prompt?.categoryHint,
        season = prompt?.seasonHint,
        confirm = true
    )
)
