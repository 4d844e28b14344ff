package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.UpsertDistributorSecondarySalesRequest
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(internal val deps: NexoraViewModelDeps) {

    // --- Distributor Secondary Sales (BD) ---
    private val _isDistributorSecondarySalesSaving = MutableStateFlow(false)

    /**
     * onDone is called exactly once on every path except cancellation, where it is never called.
     */
    fun upsertDistributorSecondarySale(
        distributorId: Long,
        year: Int,
        month: Int,
        amount: Double,
        note: String?,
        onDone: ((Boolean) -> Unit)? = null
    ) {
        deps.scope.launch {
            _isDistributorSecondarySalesSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                // A missing token stops before any network call, but still reports false to
                // onDone.
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    return@launch
                }

                val resp = deps.apiWithWakeRetry {
                    upsertDistributorSecondarySaleResp(
                        token = token,
                        req = UpsertDistributorSecondarySalesRequest(
                            distributor_id = distributorId,
                            year = year,
                            month = month,
                            amount = amount,
                            note = note
                        )
                    )
                }
                val body = resp.body()
                // Success needs both a 2xx status and an explicit success = true; a null body
                // fails.
                if (resp.isSuccessful && body?.success == true) {
                    deps.showSnackbar("Secondary sale saved")
                    fetchDistributorSecondarySales(force = true)
                    onDone?.invoke(true)
                } else {
                    val msg = body?.error?.message ?: "Unable to save secondary sale"
                    deps.showSnackbar(msg)
                    onDone?.invoke(false)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the coroutine without showing an error or calling
                // onDone(false).
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "upsertDistributorSecondarySale", e)
                deps.showSnackbar(e.message ?: "Unable to save secondary sale")
                onDone?.invoke(false)
            } finally {
                // Runs on every exit, including the not-logged-in return and cancellation, so the
                // saving flag is never left true.
                _isDistributorSecondarySalesSaving.value = false
            }
        }
    }

    fun deleteDistributorSecondarySale(entryId: Long, onDone: ((Boolean) -> Unit)? = null) {
        deps.scope.launch {
            _isDistributorSecondarySalesSaving.value = true
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    deps.showSnackbar("Not logged in")
                    onDone?.invoke(false)
                    return@launch
                }

                val resp = deps.apiWithWakeRetry {
                    deleteDistributorSecondarySaleResp(token = token, entryId = entryId)
                }
                val body = resp.body()
                // Unlike upsert, a missing body or a null success flag counts as success here;
                // only an explicit success = false fails. An empty 2xx response therefore reports
                // a deletion.
                if (resp.isSuccessful && body?.success != false) {
                    deps.showSnackbar("Secondary sale deleted")
                    fetchDistributorSecondarySales(force = true)
                    onDone?.invoke(true)
                } else {
                    val msg = body?.error?.message ?: "Unable to delete"
                    deps.showSnackbar(msg)
                    onDone?.invoke(false)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("BdOps", "deleteDistributorSecondarySale", e)
                deps.showSnackbar(e.message ?: "Unable to delete")
                onDone?.invoke(false)
            } finally {
                _isDistributorSecondarySalesSaving.value = false
            }
        }
    }
}
