package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    private val _isTaSaving = MutableStateFlow(false)

    fun saveTaDistributorTarget(
        yearId: Long,
        distributorName: String,
        targetRupees: Double,
        nick: String?,
        onDone: ((success: Boolean) -> Unit)? = null,
    ) {
        deps.scope.launch {
            _isTaSaving.value = true
            try {
                // With no token the user is told and the caller gets false. The finally block
                // still clears the saving flag.
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in"); onDone?.invoke(false); return@launch
                }
                val res = deps.apiWithWakeRetry {
                    saveTaDistributorTargetResp(token, yearId, distributorName, targetRupees, nick)
                }
                val body = res.body()
                // Success needs both a 2xx status and success == true in the body. A 2xx response
                // with a missing body or a false flag takes the error branch.
                val ok = res.isSuccessful && body?.success == true
                if (ok) {
                    // The caller hears of success before the targets, breakup and day data are
                    // reloaded.
                    onDone?.invoke(true)
                    val fy = body?.data?.fyTargetNarration
                    deps.showSnackbar(if (fy != null) "Saved · FY total $fy" else "Target saved")
                    loadTaDistributorTargets(yearId, force = true)
                    loadTaBreakup(yearId, force = true)
                    fetchMyDay(token)
                } else {
                    // The server's structured error is preferred, then its plain message, then a
                    // generic text built from the HTTP status.
                    val err = body?.error?.message ?: body?.message
                        ?: plainHttpError("Unable to save target", res)
                    deps.showSnackbar(err)
                    onDone?.invoke(false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "saveTaDistributorTarget", e)
                deps.showSnackbar(e.message ?: "Unable to save target")
                onDone?.invoke(false)
            } finally {
                _isTaSaving.value = false
            }
        }
    }

    fun createTaYear(yearLabel: String, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            _isTaSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val res = deps.apiWithWakeRetry { createTaYearResp(token, yearLabel) }
                val body = res.body()
                if (res.isSuccessful && body?.success == true) {
                    fetchMyDay(token)
                    // Falls back to the requested label when the response carries no year.
                    val y = body.data?.year ?: yearLabel
                    deps.showSnackbar("FY $y ready")
                    onDone?.invoke(true)
                } else {
                    deps.showSnackbar(body?.error?.message ?: "Unable to create FY")
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "createTaYear", e)
                deps.showSnackbar(e.message ?: "Unable to create FY")
                onDone?.invoke(false)
            } finally {
                _isTaSaving.value = false
            }
        }
    }

}
