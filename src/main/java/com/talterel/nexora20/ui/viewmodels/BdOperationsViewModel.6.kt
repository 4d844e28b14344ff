package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.TaDistributorAchievementUpsertBody
import com.talterel.nexora20.data.model.TaDistributorTargetUpsertBody
import com.talterel.nexora20.data.model.TaManualCategoryAmount
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {
    private val _isTaSaving = MutableStateFlow(false)

    // ── Save Target & Achievement ─────────────────────────────────────────

    fun saveTaDistributorTargetAndAchievement(
        yearId: Long,
        distributorName: String,
        targetRupees: Double,
        achievementRupees: Double,
        nick: String?,
        categories: List<Pair<String, Double>>,
        secondarySalesRupees: Double?,
        manualThroughMonth: Int?,
        onDone: ((Boolean) -> Unit)?
    ) {
        deps.scope.launch {
            _isTaSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false); return@launch
                }
                val dn = distributorName.trim()
                val nickClean = nick?.trim()?.takeIf { it.isNotBlank() }
                // Amounts of 0.5 rupee or less count as not entered. This decides which success
                // message is shown and whether the month split is requested.
                val targetMeaningful = targetRupees > 0.5
                val achMeaningful = achievementRupees > 0.5
                // A month outside 1..12 is treated as unselected. A month is required only when an
                // achievement amount is entered.
                val confirmedMonthForAch = manualThroughMonth?.takeIf { it in 1..12 }
                if (achMeaningful && confirmedMonthForAch == null) {
                    deps.showSnackbar("Select till which month this Achievement covers")
                    onDone?.invoke(false); return@launch
                }

                // The target is saved first. If it fails, the achievement is never sent. If it
                // succeeds and the achievement then fails, the target stays saved.
                val targetResponse = deps.apiWithWakeRetry {
                    deps.api.putTaDistributorTarget(
                        bearerToken = "Bearer $token",
                        fiscalYearId = yearId,
                        body = TaDistributorTargetUpsertBody(
                            distributorName = dn,
                            targetAmount = targetRupees,
                            distributorNickName = nickClean
                        )
                    )
                }
                val targetBody = targetResponse.body()
                if (!targetResponse.isSuccessful || targetBody?.success != true) {
                    val msg = targetBody?.error?.message
                        ?: targetBody?.message
                        ?: plainHttpError("Unable to save target", targetResponse)
                    deps.showSnackbar(msg)
                    onDone?.invoke(false); return@launch
                }

                // Names are trimmed and negative amounts clamped to 0. Rows with a blank name or
                // an amount of 0.5 or less are dropped, so the list may be empty.
                val manualPayload = categories
                    .map { (n, a) -> n.trim() to a.coerceAtLeast(0.0) }
                    .filter { (n, a) -> n.isNotBlank() && a > 0.5 }
                    .map { (n, a) ->
                        TaManualCategoryAmount(
                            categoryName = n,
                            achievementAmount = a
                        )
                    }
                // The achievement goes to the server in lakhs while the target stays in rupees:
                // 250000.0 rupees becomes 2.5. Negative input is clamped to 0 first.
                val achLakhs = achievementRupees.coerceAtLeast(0.0) / 100_000.0
                val achResponse = deps.apiWithWakeRetry {
                    deps.api.putTaDistributorAchievement(
                        bearerToken = "Bearer $token",
                        fiscalYearId = yearId,
                        body = TaDistributorAchievementUpsertBody(
                            distributorName = dn,
                            achievementAmount = achLakhs,
                            distributorNickName = nickClean,
                            manualCategoryAchievements = manualPayload,
                            secondarySalesAmount = secondarySalesRupees,
                            applyMonthBasedAchievementSplit = achMeaningful,
                            achievementThroughMonth = manualThroughMonth?.takeIf { it in 1..12 }
                        )
                    )
                }
                val achBody = achResponse.body()
                if (achResponse.isSuccessful && achBody?.success == true) {
                    // The callback fires before the message and reloads, so callers see success
                    // before the lists refresh.
                    onDone?.invoke(true)
                    val msg = when {
                        targetMeaningful && achMeaningful -> {
                            val narration = targetBody.data?.fyTargetNarration
                            if (narration != null) {
                                "Saved · FY total $narration"
                            } else {
                                "Target & achievement saved"
                            }
                        }
                        achMeaningful -> "Achievement saved (no target)"
                        else -> {
                            val narration = targetBody.data?.fyTargetNarration
                            if (narration != null) {
                                "Target saved · FY total $narration"
                            } else {
                                "Target saved"
                            }
                        }
                    }
                    deps.showSnackbar(msg)
                    loadTaDistributorTargets(yearId, true)
                    loadTaBreakup(yearId, true)
                    fetchMyDay(token)
                } else {
                    val msg = achBody?.error?.message
                        ?: achBody?.message
                        ?: plainHttpError("Saved target, but achievement failed", achResponse)
                    deps.showSnackbar(msg)
                    // Lists are reloaded even on this failure path because the target has already
                    // been persisted.
                    loadTaDistributorTargets(yearId, true)
                    loadTaBreakup(yearId, true)
                    fetchMyDay(token)
                    onDone?.invoke(false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "saveTaDistributorTargetAndAchievement", e)
                deps.showSnackbar(e.message ?: "Unable to save")
                onDone?.invoke(false)
            } finally {
                // Runs on every path, including the early returns, so the saving flag is always
                // cleared.
                _isTaSaving.value = false
            }
        }
    }

}
