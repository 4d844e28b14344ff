package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.PaymentCollectionAddRequest
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class OrderDeskViewModel(
    internal val deps: NexoraViewModelDeps
) {

    /**
     * Add and delete share this flag, so whichever call finishes first clears it while the other
     * may still be running.
     */
    private val _isPaymentCollectionSaving = MutableStateFlow(false)

    // ==========================================================
    // Payment Collection (user-entered deposits + tracking entries)
    // ==========================================================

    fun addPaymentCollectionEntry(
        distributorId: Long,
        trackingId: Long,
        amount: Double,
        paymentDate: String,
        note: String?,
        onDone: ((Boolean) -> Unit)? = null
    ) {
        // Every path, including the missing-token return and any exception, calls onDone exactly
        // once.
        deps.scope.launch {
            _isPaymentCollectionSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    // Returning here still runs the finally block, so the saving flag is reset
                    // even when no token is stored.
                    return@launch
                }

                // A null note is sent as an empty string, and any note is trimmed first.
                val resp = deps.apiWithWakeRetry(
                    call = {
                        deps.apiService.addPaymentCollectionEntry(
                            token = token,
                            body = PaymentCollectionAddRequest(
                                distributorId = distributorId,
                                trackingId = trackingId,
                                amount = amount,
                                paymentDate = paymentDate,
                                note = note?.trim().orEmpty()
                            )
                        )
                    }
                )
                val body = resp.body()
                // A missing body or a missing "ok" flag still counts as success.
                if (resp.isSuccessful && (body?.ok != false)) {
                    deps.showSnackbar("Deposit saved")
                    // The list refresh is started before onDone(true), so callers see a success
                    // only after the reload was requested.
                    fetchPaymentCollection(force = true)
                    onDone?.invoke(true)
                } else {
                    // The server's error text is shown when present; otherwise a generic message
                    // is used.
                    val msg = body?.error ?: "Unable to save deposit"
                    deps.showSnackbar(msg)
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("OrderDesk", "addPaymentCollectionEntry", e)
                deps.showSnackbar(e.message ?: "Unable to save deposit")
                onDone?.invoke(false)
            } finally {
                _isPaymentCollectionSaving.value = false
            }
        }
    }

    fun deletePaymentCollectionEntry(entryId: Long, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            _isPaymentCollectionSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: run {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    return@launch
                }

                val resp = deps.apiWithWakeRetry(
                    call = { deps.apiService.deletePaymentCollectionEntry(token, entryId) }
                )
                val body = resp.body()
                // As with adding, a missing body or a missing "ok" flag still counts as success.
                if (resp.isSuccessful && (body?.ok != false)) {
                    deps.showSnackbar("Deposit deleted")
                    fetchPaymentCollection(force = true)
                    onDone?.invoke(true)
                } else {
                    val msg = body?.error ?: "Unable to delete deposit"
                    deps.showSnackbar(msg)
                    onDone?.invoke(false)
                }
            } catch (e: Exception) {
                Log.e("OrderDesk", "deletePaymentCollectionEntry", e)
                deps.showSnackbar(e.message ?: "Unable to delete deposit")
                onDone?.invoke(false)
            } finally {
                _isPaymentCollectionSaving.value = false
            }
        }
    }
}
