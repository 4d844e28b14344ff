package com.talterel.nexora20.ui.viewmodels

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.talterel.nexora20.data.model.DistributorZoneData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BdOperationsViewModel(app: Application) : AndroidViewModel(app) {

    internal val deps = NexoraViewModelDeps(app)

    private val _isDistributorZoneLoading = MutableStateFlow(false)
    private val _distributorZone = MutableStateFlow<DistributorZoneData?>(null)
    private val _distributorZoneError = MutableStateFlow<String?>(null)

    /**
     * Loads the distributor zone for [yearId]. [force] re-fetches even while a
     * load is running.
     */
    fun fetchDistributorZone(yearId: Long?, force: Boolean = false) {
        if (!force && _isDistributorZoneLoading.value) return
        deps.scope.launch {
            _isDistributorZoneLoading.value = true
            // Clears the last attempt's error so it does not linger through a retry.
            _distributorZoneError.value = null
            try {
                // A missing token ends the coroutine early, and the finally block still clears the
                // loading flag.
                val token = deps.tokenManager.getAccessToken().first()
                    ?: run { _distributorZoneError.value = "Not logged in"; return@launch }
                val resp = deps.apiWithWakeRetry { fetchDistributorZoneResp(token, yearId) }
                val env = resp.body()
                val data = env?.data
                // A null success flag counts as success; only an explicit false fails. A body
                // without data still fails.
                if (resp.isSuccessful && (env?.success != false) && data != null) {
                    _distributorZone.value = data
                } else {
                    // The previously loaded zone is kept on failure, so the UI may show old data
                    // next to the error.
                    _distributorZoneError.value =
                        env?.error?.message ?: plainHttpError("Unable to load Distributor Zone", resp)
                }
            } catch (e: Exception) {
                Log.e("BdOps", "fetchDistributorZone", e)
                _distributorZoneError.value = e.message ?: "Unable to load Distributor Zone"
            } finally {
                _isDistributorZoneLoading.value = false
            }
        }
    }

}
