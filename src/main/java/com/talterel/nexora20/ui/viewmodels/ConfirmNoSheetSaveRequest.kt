package com.talterel.nexora20.ui.viewmodels

import com.google.gson.JsonObject
import com.talterel.nexora20.data.model.NoSheetPackRequest
import com.talterel.nexora20.data.model.NoSheetResponse
import retrofit2.Response

/**
 * confirmSingleBuyer is always true on this path, and the decisions map is sent as
 * buyerSelections.
 */
internal suspend fun OrderDeskViewModel.requestNoSheetSave(
    token: String,
    payload: JsonObject,
    decisions: Map<String, String>,
    sourceName: String?
): Response<NoSheetResponse> = deps.repository.saveSoNoSheet(
    token = token,
    body = NoSheetPackRequest(
        soPack = payload,
        confirm = true,
        decisions = decisions,
        soSourceFilename = sourceName
    )
)
