package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.BillingConfigStatus
import com.talterel.nexora20.data.model.BillingProduct
import com.talterel.nexora20.data.model.TeamDutyLocationRequest
import com.talterel.nexora20.data.model.TeamDutyStatus
import com.talterel.nexora20.data.model.TeamLiveMember
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Holds duty, live team and billing state as read-only StateFlows. Every fetch or action runs in
 * deps.scope and needs a stored access token.
 */
class TeamViewModel(internal val deps: NexoraViewModelDeps) {
    private val _dutyStatus = MutableStateFlow<TeamDutyStatus?>(null)
    val dutyStatus: StateFlow<TeamDutyStatus?> = _dutyStatus
    private val _isDutyLoading = MutableStateFlow(false)
    val isDutyLoading: StateFlow<Boolean> = _isDutyLoading
    private val _isDutyActionLoading = MutableStateFlow(false)
    val isDutyActionLoading: StateFlow<Boolean> = _isDutyActionLoading
    private val _dutyError = MutableStateFlow<String?>(null)
    val dutyError: StateFlow<String?> = _dutyError
    private val _liveMembers = MutableStateFlow<List<TeamLiveMember>>(emptyList())
    val liveMembers: StateFlow<List<TeamLiveMember>> = _liveMembers
    private val _isLiveLoading = MutableStateFlow(false)
    val isLiveLoading: StateFlow<Boolean> = _isLiveLoading
    private val _liveError = MutableStateFlow<String?>(null)
    val liveError: StateFlow<String?> = _liveError
    private val _liveAvailable = MutableStateFlow(false)
    val liveAvailable: StateFlow<Boolean> = _liveAvailable
    private val _billingProducts = MutableStateFlow<List<BillingProduct>>(emptyList())
    val billingProducts: StateFlow<List<BillingProduct>> = _billingProducts
    private val _billingEnabled = MutableStateFlow(false)
    val billingEnabled: StateFlow<Boolean> = _billingEnabled
    private val _billingMode = MutableStateFlow<String?>(null)
    val billingMode: StateFlow<String?> = _billingMode
    private val _billingConfig = MutableStateFlow<BillingConfigStatus?>(null)
    val billingConfig: StateFlow<BillingConfigStatus?> = _billingConfig
    private val _isBillingLoading = MutableStateFlow(false)
    val isBillingLoading: StateFlow<Boolean> = _isBillingLoading
    private val _billingError = MutableStateFlow<String?>(null)
    val billingError: StateFlow<String?> = _billingError
    fun fetchDutyStatus() {
        deps.scope.launch {
            val token = deps.tokenManager.accessToken.first()
            // Without a token nothing runs: the loading flag, the error and the data all keep
            // their old values, and no error is shown.
            if (token == null) return@launch
            _isDutyLoading.value = true
            _dutyError.value = null
            try {
                val response = deps.repository.getTeamDuty(token)
                val body = response.body()
                if (response.isSuccessful() && body != null && body.success) {
                    _dutyStatus.value = body.data
                }
                else {
                    // Message precedence: the server's error message in the body, then whatever
                    // parseHttpErrorMessage gets from the error body, then a plain HTTP message.
                    // The last duty status stays in place.
                    _dutyError.value = body?.error?.message ?: deps.parseHttpErrorMessage(response.errorBody()?.string()) ?: plainHttpError("Could not load duty status", response)
                }
            }
            catch (e: Exception) {
                _dutyError.value = e.message ?: "Could not load duty status"
            }
            finally {
                _isDutyLoading.value = false
            }
        }
    }
    /**
     * Start and end share isDutyActionLoading, which is separate from isDutyLoading. A status
     * refresh and a start or end action can each show their own progress.
     */
    fun startDuty(body: TeamDutyLocationRequest = TeamDutyLocationRequest()) {
        deps.scope.launch {
            val token = deps.tokenManager.accessToken.first()
            if (token == null) return@launch
            _isDutyActionLoading.value = true
            _dutyError.value = null
            try {
                val response = deps.repository.startTeamDuty(token, body)
                val resBody = response.body()
                if (response.isSuccessful() && resBody != null && resBody.success) {
                    _dutyStatus.value = resBody.data
                    deps.showSnackbar("Day started")
                    // The live list is refreshed only if an earlier fetchTeamLive succeeded. After
                    // a 403 or any other failure, the day action does not reload it. fetchTeamLive
                    // launches its own coroutine, so the action's loading flag clears without
                    // waiting for it.
                    if (_liveAvailable.value) {
                        fetchTeamLive()
                    }
                }
                else {
                    _dutyError.value = resBody?.error?.message ?: deps.parseHttpErrorMessage(response.errorBody()?.string()) ?: plainHttpError("Could not start day", response)
                }
            }
            catch (e: Exception) {
                _dutyError.value = e.message ?: "Could not start day"
            }
            finally {
                _isDutyActionLoading.value = false
            }
        }
    }
    fun endDuty(body: TeamDutyLocationRequest = TeamDutyLocationRequest()) {
        deps.scope.launch {
            val token = deps.tokenManager.accessToken.first()
            if (token == null) return@launch
            _isDutyActionLoading.value = true
            _dutyError.value = null
            try {
                val response = deps.repository.endTeamDuty(token, body)
                val resBody = response.body()
                if (response.isSuccessful() && resBody != null && resBody.success) {
                    _dutyStatus.value = resBody.data
                    deps.showSnackbar("Day ended")
                    if (_liveAvailable.value) {
                        fetchTeamLive()
                    }
                }
                else {
                    _dutyError.value = resBody?.error?.message ?: deps.parseHttpErrorMessage(response.errorBody()?.string()) ?: plainHttpError("Could not end day", response)
                }
            }
            catch (e: Exception) {
                _dutyError.value = e.message ?: "Could not end day"
            }
            finally {
                _isDutyActionLoading.value = false
            }
        }
    }
    fun fetchTeamLive() {
        deps.scope.launch {
            val token = deps.tokenManager.accessToken.first()
            if (token == null) return@launch
            _isLiveLoading.value = true
            _liveError.value = null
            try {
                val response = deps.repository.getTeamLive(token)
                val body = response.body()
                if (response.isSuccessful() && body != null && body.success) {
                    _liveAvailable.value = true
                    // Success with no data gives an empty member list, and the live view still
                    // counts as available.
                    _liveMembers.value = body.data?.members ?: emptyList()
                }
                else {
                    // 403: the live view is not available to this user, so hide it without an error
                    if (response.code() == 403) {
                        _liveAvailable.value = false
                        _liveMembers.value = emptyList()
                        _liveError.value = null
                    }
                    else {
                        // Unlike the 403 branch, members from an earlier load are not cleared. The
                        // view is hidden and an error is set.
                        _liveAvailable.value = false
                        _liveError.value = body?.error?.message ?: deps.parseHttpErrorMessage(response.errorBody()?.string()) ?: plainHttpError("Could not load live team", response)
                    }
                }
            }
            catch (e: Exception) {
                // A thrown exception hides the live view the same way. Later start or end actions
                // then skip the live refresh until fetchTeamLive succeeds again.
                _liveAvailable.value = false
                _liveError.value = e.message ?: "Could not load live team"
            }
            finally {
                _isLiveLoading.value = false
            }
        }
    }
    fun fetchBilling() {
        deps.scope.launch {
            val token = deps.tokenManager.accessToken.first()
            if (token == null) return@launch
            _isBillingLoading.value = true
            _billingError.value = null
            try {
                val productsResp = deps.repository.getBillingProducts(token)
                val response = productsResp.body()
                if (productsResp.isSuccessful() && response != null && response.success) {
                    val data = response.data
                    _billingProducts.value = data?.products ?: emptyList()
                    // A response without data means billing is off and there are no products or
                    // mode.
                    _billingEnabled.value = data?.enabled ?: false
                    _billingMode.value = data?.mode
                    // A failing config request only clears the config; the products stay
                    try {
                        val configResp = deps.repository.getBillingConfig(token)
                        val config = configResp.body()
                        // The config is set only on a successful response with success set,
                        // otherwise it is null. An earlier config is never kept.
                        _billingConfig.value = if (configResp.isSuccessful() && config != null && config.success) {
                            config.data
                        }
                        else {
                            null
                        }
                    }
                    catch (_: Exception) {
                        _billingConfig.value = null
                    }
                }
                else {
                    // When the products request fails, earlier products, enabled flag, mode and
                    // config are left as they were. The config request is not made.
                    _billingError.value = response?.error?.message ?: deps.parseHttpErrorMessage(productsResp.errorBody()?.string()) ?: plainHttpError("Could not load plans", productsResp)
                }
            }
            catch (e: Exception) {
                _billingError.value = e.message ?: "Could not load plans"
            }
            finally {
                _isBillingLoading.value = false
            }
        }
    }
    /**
     * Puts every flow back to the value it was created with. Because this runs synchronously,
     * observers see the reset at once.
     */
    fun clearOnLogout() {
        _dutyStatus.value = null
        _dutyError.value = null
        _isDutyLoading.value = false
        _isDutyActionLoading.value = false
        _liveMembers.value = emptyList()
        _liveError.value = null
        _liveAvailable.value = false
        _isLiveLoading.value = false
        _billingProducts.value = emptyList()
        _billingEnabled.value = false
        _billingMode.value = null
        _billingConfig.value = null
        _billingError.value = null
        _isBillingLoading.value = false
    }
}
