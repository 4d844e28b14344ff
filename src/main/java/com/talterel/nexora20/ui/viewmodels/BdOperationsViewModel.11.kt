package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(
    internal val deps: NexoraViewModelDeps
) {
    private companion object {
        const val BD_OPS_TAG = "BdOps"
    }
    /**
     * One flag is shared by both add and update, so either call in flight sets it.
     */
    private val _isDistributorPaymentSaving = MutableStateFlow(false)

    /**
     * يضيف دفعة للموزّع ويُحدّث القائمة بعد النجاح.
     */
    fun addDistributorPaymentDeposit(
        distributorId: Long,
        season: String,
        category: String,
        amount: Double,
        paymentDate: String,
        note: String?,
        onDone: ((Boolean) -> Unit)? = null
    ) {
        deps.scope.launch {
            _isDistributorPaymentSaving.value = true
            try {
                // Reads the current token once instead of collecting it, so the coroutine
                // continues after one value.
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                } else {
                    val r = deps.apiWithWakeRetry {
                        addDistributorPaymentDepositRequest(
                            token = token,
                            distributorId = distributorId,
                            season = season,
                            category = category,
                            amount = amount,
                            paymentDate = paymentDate,
                            note = note
                        )
                    }
                    val body = r.body()
                    // Counts as saved when the HTTP status is successful and the body is absent or
                    // its success flag is not explicitly false. A null flag counts as success, so
                    // a 200 with an empty body or success=null passes, while a 200 with
                    // success=false fails.
                    val success = r.isSuccessful && (body == null || body.success != false)
                    if (success) {
                        deps.showSnackbar("Deposit saved")
                        // The list refresh is started before onDone(true), so the caller is
                        // notified after it.
                        fetchDistributorPaymentStatus(true)
                        onDone?.invoke(true)
                    } else {
                        // Prefers the server's error message and falls back to a fixed text when
                        // the body or its error is missing.
                        deps.showSnackbar(body?.error?.message ?: "Unable to save deposit")
                        onDone?.invoke(false)
                    }
                }
            } catch (e: Exception) {
                Log.e(BD_OPS_TAG, "addDistributorPaymentDeposit", e)
                deps.showSnackbar(e.message ?: "Unable to save deposit")
                onDone?.invoke(false)
            } finally {
                // Reset in finally so the flag drops on every exit path, including the
                // not-logged-in branch and thrown exceptions.
                _isDistributorPaymentSaving.value = false
            }
        }
    }

    /**
     * يعدّل دفعة موجودة — يمرر المبلغ الجديد والتاريخ والملاحظة.
     * يُحدّث القائمة بعد النجاح.
     */
    fun updateDistributorPaymentDeposit(
        depositId: Long,
        amount: Double,
        paymentDate: String,
        note: String?,
        onDone: ((Boolean) -> Unit)? = null
    ) {
        deps.scope.launch {
            _isDistributorPaymentSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                } else {
                    val r = deps.apiWithWakeRetry {
                        updateDistributorPaymentDepositRequest(
                            token = token,
                            depositId = depositId,
                            amount = amount,
                            paymentDate = paymentDate,
                            note = note
                        )
                    }
                    val body = r.body()
                    // Same success rule as the add path: only an explicit success=false in the
                    // body overrides a successful HTTP status.
                    val success = r.isSuccessful && (body == null || body.success != false)
                    if (success) {
                        deps.showSnackbar("Deposit updated")
                        fetchDistributorPaymentStatus(true)
                        onDone?.invoke(true)
                    } else {
                        deps.showSnackbar(body?.error?.message ?: "Unable to update deposit")
                        onDone?.invoke(false)
                    }
                }
            } catch (e: Exception) {
                Log.e(BD_OPS_TAG, "updateDistributorPaymentDeposit", e)
                deps.showSnackbar(e.message ?: "Unable to update deposit")
                onDone?.invoke(false)
            } finally {
                _isDistributorPaymentSaving.value = false
            }
        }
    }

}
