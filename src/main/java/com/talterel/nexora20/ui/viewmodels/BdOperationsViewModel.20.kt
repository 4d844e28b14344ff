package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.TaBreakupData
import com.talterel.nexora20.data.model.TaDistributorTargetsData
import com.talterel.nexora20.ui.util.InrCrLakh
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    /**
     * Cached distributor targets, keyed by fiscal year id.
     */
    private val _taDistributorTargets = MutableStateFlow<Map<Long, TaDistributorTargetsData>>(emptyMap())

    private val _taBreakupByYear = MutableStateFlow<Map<Long, TaBreakupData>>(emptyMap())

    // True while a TA save or delete request is in flight.
    private val _isTaSaving = MutableStateFlow(false)

    /**
     * Saves the manual FY target; a conflict calls onNeedsConfirm with the distributor and manual
     * narrations.
     */
    fun saveTaFyManualTarget(
        yearId: Long,
        targetRupees: Double,
        confirmBoth: Boolean,
        onNeedsConfirm: ((String, String) -> Unit)? = null,
        onDone: ((Boolean) -> Unit)? = null
    ) {
        deps.scope.launch {
            _isTaSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    return@launch
                }
                val resp = deps.apiWithWakeRetry {
                    saveTaFyTargetCall(token, yearId, targetRupees, confirmBoth)
                }
                val body = resp.body()
                // The server asks for confirmation before replacing a larger distributor total.
                if (resp.code() == 409 || body?.error?.code == "both_requires_confirm" ||
                    body?.error?.message == "both_requires_confirm"
                ) {
                    // Server-supplied narrations win; otherwise both amounts are narrated locally,
                    // with a missing distributor total shown as zero and a negative entry clamped
                    // to zero.
                    val d = body?.data
                    val distNarr = d?.distributorTargetNarration
                        ?: InrCrLakh.narrate(d?.distributorTargetRupees ?: 0.0)
                    val manNarr = d?.manualTargetNarration
                        ?: InrCrLakh.narrate(targetRupees.coerceAtLeast(0.0))
                    // Nothing was stored, so onDone also receives false after the prompt.
                    onNeedsConfirm?.invoke(distNarr, manNarr)
                    onDone?.invoke(false)
                    return@launch
                }
                if (resp.isSuccessful && body?.success == true) {
                    // onDone fires before the reloads, so the caller is not held up by the
                    // follow-up requests.
                    onDone?.invoke(true)
                    deps.showSnackbar(
                        body?.data?.targetNarration?.let { "FY target saved · $it" } ?: "FY target saved"
                    )
                    // Forced reloads because the cached entries for this year are now stale.
                    loadTaDistributorTargets(yearId, force = true)
                    loadTaBreakup(yearId, force = true)
                    fetchMyDay(token, showWakeUi = false)
                } else {
                    // Precedence is the nested error message, then the top-level message, then
                    // generic HTTP text.
                    val msg = body?.error?.message ?: body?.message
                        ?: plainHttpError("Unable to save FY target", resp)
                    deps.showSnackbar(msg)
                    onDone?.invoke(false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "saveTaFyManualTarget", e)
                deps.showSnackbar(e.message ?: "Unable to save FY target")
                onDone?.invoke(false)
            } finally {
                _isTaSaving.value = false
            }
        }
    }

    fun deleteTaYear(yearId: Long, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            _isTaSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val resp = deps.apiWithWakeRetry {
                    deleteTaYearCall(token, yearId)
                }
                val ok = resp.isSuccessful && resp.body()?.success == true
                if (ok) {
                    // Only the deleted year's entries are removed from both per-year caches; other
                    // years stay cached.
                    _taDistributorTargets.value = _taDistributorTargets.value - yearId
                    _taBreakupByYear.value = _taBreakupByYear.value - yearId
                    fetchMyDay(token)
                    deps.showSnackbar("Fiscal year deleted")
                    onDone?.invoke(true)
                } else {
                    val msg = resp.body()?.error?.message ?: "Unable to delete fiscal year"
                    deps.showSnackbar(msg)
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "deleteTaYear", e)
                deps.showSnackbar(e.message ?: "Unable to delete fiscal year")
                onDone?.invoke(false)
            } finally {
                _isTaSaving.value = false
            }
        }
    }

}
