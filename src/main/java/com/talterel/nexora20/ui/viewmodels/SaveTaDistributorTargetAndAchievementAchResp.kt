package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.ApiResponse
import com.talterel.nexora20.data.model.TaManualCategoryAmount
import com.talterel.nexora20.data.model.TaManualDistAchievementRequest
import retrofit2.Response

/**
 * The month is sent only when hasAch is true, otherwise null. Negative secondary sales become 0.0,
 * while null stays null. The name and nick go out as given.
 */
internal suspend fun BdOperationsViewModel.saveTaDistributorTargetAndAchievementAchResp(
    token: String,
    yearId: Long,
    name: String,
    achLakhs: Double,
    nickClean: String?,
    catPayload: List<TaManualCategoryAmount>,
    secondarySalesRupees: Double?,
    hasAch: Boolean,
    manualThroughMonth: Int?
): Response<ApiResponse<Map<String, Any?>>> =
    deps.repository.saveTaManualDistAchievement(
        token,
        yearId,
        TaManualDistAchievementRequest(
            distributorName = name,
            amount = achLakhs,
            nick = nickClean,
            categories = catPayload,
            secondarySalesRupees = secondarySalesRupees?.coerceAtLeast(0.0),
            manualThroughMonth = if (hasAch) manualThroughMonth else null
        )
    )
