package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.TaManualCategoryAmount
import com.talterel.nexora20.data.model.TaOthersLineSaveItem
import com.talterel.nexora20.data.model.TaOthersLinesResponse
import com.talterel.nexora20.data.model.TaOthersLinesSaveRequest
import retrofit2.Response

/**
 * Each (name, amount) pair becomes one line item. The request's own amountRupees is always 0.0, so
 * amounts travel only in lines and categoryAmounts.
 */
internal suspend fun saveTaOthersLinesResponse(
    viewModel: BdOperationsViewModel,
    token: String,
    yearId: Long,
    cleaned: List<Pair<String, Double>>,
    catPayload: List<TaManualCategoryAmount>,
): Response<TaOthersLinesResponse> =
    viewModel.deps.repository.saveTaOthersLines(
        token,
        yearId,
        TaOthersLinesSaveRequest(
            lines = cleaned.map { TaOthersLineSaveItem(name = it.first, amountRupees = it.second) },
            amountRupees = 0.0,
            categoryAmounts = catPayload,
        ),
    )
