package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.TaManualCategoryAmount
import com.talterel.nexora20.data.model.TaOthersLineSaveItem
import com.talterel.nexora20.data.model.TaOthersLinesResponse
import com.talterel.nexora20.data.model.TaOthersLinesSaveRequest
import retrofit2.Response

/**
 * Each (name, amount) pair becomes one line item; the target goes in the request's targetRupees,
 * and amounts travel only in lines and categories.
 */
internal suspend fun saveTaOthersLinesResponse(
    viewModel: BdOperationsViewModel,
    token: String,
    yearId: Long,
    cleaned: List<Pair<String, Double>>,
    catPayload: List<TaManualCategoryAmount>,
    targetRupees: Double?,
): Response<TaOthersLinesResponse> =
    viewModel.deps.repository.saveTaOthersLines(
        token,
        yearId,
        TaOthersLinesSaveRequest(
            lines = cleaned.map { TaOthersLineSaveItem(lineName = it.first, amountRupees = it.second) },
            targetRupees = targetRupees,
            categories = catPayload,
        ),
    )
