package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.TaAchievementChannels
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal fun BdOperationsViewModel.saveTaAchievementChannels(
    manual: Boolean,
    so: Boolean,
    ci: Boolean,
    yearId: Long,
    onDone: (Boolean) -> Unit
) {
    deps.scope.launch {
        val fallback = "Could not save achievement settings"
        try {
            // At least one channel must stay on; this is rejected before the token read or any
            // network call.
            if (!manual && !so && !ci) {
                deps.showSnackbar("Turn on at least one: Manual, Pending SO, or CI")
                onDone(false)
                return@launch
            }
            // Without a token the save fails quietly, with no snackbar.
            val token = deps.tokenManager.accessToken.first() ?: run {
                onDone(false)
                return@launch
            }
            val body = TaAchievementChannels(
                manual = manual,
                so = so,
                ci = ci,
                financialYearId = yearId
            )
            val resp = deps.apiWithWakeRetry {
                saveTaAchievementChannelsResp(token, yearId, body)
            }
            // A response counts as success unless the body explicitly reports success = false, so
            // a missing body or a null success flag is accepted.
            if (resp.isSuccessful && resp.body()?.success != false) {
                fetchMyDay()
                loadTaBreakup(yearId, force = true)
                deps.showSnackbar("Achievement source updated for this FY")
                onDone(true)
                return@launch
            }
            // The nested error message is preferred, then the top-level message, then an
            // HTTP-based text.
            val errMsg =
                resp.body()?.error?.message
                    ?: resp.body()?.message
                    ?: plainHttpError(fallback, resp)
            deps.showSnackbar(errMsg)
            onDone(false)
        } catch (e: Exception) {
            deps.showSnackbar(e.message ?: fallback)
            onDone(false)
        }
    }
}
