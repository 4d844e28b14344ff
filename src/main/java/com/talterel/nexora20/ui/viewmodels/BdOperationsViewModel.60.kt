package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.ApproachDistributor
import com.talterel.nexora20.data.model.ApproachDistributorRequest
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class BdOperationsViewModel(
    deps: NexoraViewModelDeps
) {

    // Core dependencies and infrastructure
    internal val deps: NexoraViewModelDeps = deps

    private val _approachDistributors = MutableStateFlow<List<ApproachDistributor>>(emptyList())

    private val _isApproachLoading = MutableStateFlow(false)

    private val _isApproachSaving = MutableStateFlow(false)

    private val _approachError = MutableStateFlow<String?>(null)

    /**
     * Loads approach distributors; a query shorter than two characters after
     * trimming is sent as null.
     */
    fun fetchApproachDistributors(query: String? = null) {
        // Each call launches its own coroutine, so when calls overlap, the one that finishes last
        // sets the list.
        deps.scope.launch {
            _isApproachLoading.value = true
            _approachError.value = null
            try {
                // Takes only the current token; later token changes do not affect this request.
                val token = deps.tokenManager.accessToken.first()
                if (token != null) {
                    val response = deps.repository.listApproachDistributors(token, query?.trim()?.takeIf { it.length >= 2 })
                    val body = response.body()
                    // A missing body or a missing success flag counts as success here, and absent
                    // data then empties the list rather than keeping the old rows.
                    if (response.isSuccessful && body?.success != false) {
                        _approachDistributors.value = body?.data ?: emptyList()
                    } else {
                        _approachError.value = body?.error?.message
                            ?: plainHttpError("Failed to load approach list", response)
                    }
                } else {
                    _approachError.value = "Not logged in"
                }
            } catch (e: Exception) {
                _approachError.value = e.message
                Log.e("BdOps", "fetchApproachDistributors", e)
            } finally {
                _isApproachLoading.value = false
            }
        }
    }

    /**
     * Save a new distributor into the Approach list. On success refreshes the
     * Approach list so the new row shows up immediately.
     */
    fun createApproachDistributor(
        firmName: String,
        ownerName: String?,
        contactNos: String?,
        cityArea: String?,
        location: String?,
        address: String?,
        monthlyHt: String?,
        mainCategories: List<String>,
        customerType: String?,
        onSuccess: () -> Unit = {}
    ) {
        deps.scope.launch {
            _isApproachSaving.value = true
            _approachError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _approachError.value = "Not logged in"
                    // Returning from launch still runs the finally block, so the saving flag is
                    // always reset.
                    return@launch
                }
                val cleanName = firmName.trim()
                if (cleanName.isBlank()) {
                    _approachError.value = "Firm / Distributor name is required"
                    return@launch
                }
                // Optional text is trimmed, and blank values are sent as null. An empty category
                // list is also sent as null. New rows always start as status "AWD" at stage "New".
                val request = ApproachDistributorRequest(
                    firmName = cleanName,
                    ownerName = ownerName?.trim().takeIf { !it.isNullOrBlank() },
                    contactNos = contactNos?.trim().takeIf { !it.isNullOrBlank() },
                    cityArea = cityArea?.trim().takeIf { !it.isNullOrBlank() },
                    location = location?.trim().takeIf { !it.isNullOrBlank() },
                    address = address?.trim().takeIf { !it.isNullOrBlank() },
                    monthlyHt = monthlyHt?.trim().takeIf { !it.isNullOrBlank() },
                    mainCategories = mainCategories.takeIf { it.isNotEmpty() },
                    status = "AWD",
                    leadStage = "New",
                    customerTypeApply = customerType?.trim().takeIf { !it.isNullOrBlank() }
                )
                val response = deps.repository.createApproachDistributor(token, request)
                val body = response.body()
                // Saving is stricter than loading: it needs an explicit success flag and returned
                // data, so an empty 2xx response is reported as a failure.
                if (response.isSuccessful && body?.success == true && body.data != null) {
                    deps.showSnackbar("Approach distributor saved")
                    // This starts a separate coroutine and returns at once, so onSuccess runs
                    // before the refreshed list arrives, and the refresh clears the error state.
                    fetchApproachDistributors()
                    onSuccess()
                } else {
                    // Surface the server's error message, or the HTTP status code.
                    val serverMsg = body?.error?.message
                        ?: "Server save failed: ${response.code()}"
                    _approachError.value = serverMsg
                }
            } catch (e: Exception) {
                _approachError.value = e.message
                Log.e("BdOps", "createApproachDistributor", e)
            } finally {
                _isApproachSaving.value = false
            }
        }
    }

}
