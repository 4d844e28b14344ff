package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.HopFirmProfile
import com.talterel.nexora20.data.model.UserProfileData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import com.talterel.nexora20.util.withColdStartRetry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Holds Hop screen state as read-only StateFlows backed by private mutable flows, and launches its
 * work in deps.scope.
 */
class HopViewModel(
    internal val deps: NexoraViewModelDeps,
) {

    private val _isOrderDetailLoading = MutableStateFlow(false)
    val isOrderDetailLoading: StateFlow<Boolean> = _isOrderDetailLoading.asStateFlow()

    private val _orderDetailError = MutableStateFlow<String?>(null)
    val orderDetailError: StateFlow<String?> = _orderDetailError.asStateFlow()

    private val _isCiDistributorOverviewLoading = MutableStateFlow(false)
    val isCiDistributorOverviewLoading: StateFlow<Boolean> = _isCiDistributorOverviewLoading.asStateFlow()

    private val _isHopLedgerLoading = MutableStateFlow(false)
    val isHopLedgerLoading: StateFlow<Boolean> = _isHopLedgerLoading.asStateFlow()

    private val _isHopModuleLoading = MutableStateFlow(false)
    val isHopModuleLoading: StateFlow<Boolean> = _isHopModuleLoading.asStateFlow()

    private val _isPartyLedgerLoading = MutableStateFlow(false)
    val isPartyLedgerLoading: StateFlow<Boolean> = _isPartyLedgerLoading.asStateFlow()

    private val _isDocPreviewLoading = MutableStateFlow(false)
    val isDocPreviewLoading: StateFlow<Boolean> = _isDocPreviewLoading.asStateFlow()

    private val _userProfile = MutableStateFlow<UserProfileData?>(null)
    val userProfile: StateFlow<UserProfileData?> = _userProfile.asStateFlow()

    private val _isProfileLoading = MutableStateFlow(false)
    val isProfileLoading: StateFlow<Boolean> = _isProfileLoading.asStateFlow()

    private val _isProfileSaving = MutableStateFlow(false)
    val isProfileSaving: StateFlow<Boolean> = _isProfileSaving.asStateFlow()

    private val _profileError = MutableStateFlow<String?>(null)
    val profileError: StateFlow<String?> = _profileError.asStateFlow()

    private val _isCompanyLoading = MutableStateFlow(false)
    val isCompanyLoading: StateFlow<Boolean> = _isCompanyLoading.asStateFlow()

    private val _hopFirmProfile = MutableStateFlow<HopFirmProfile?>(null)
    val hopFirmProfile: StateFlow<HopFirmProfile?> = _hopFirmProfile.asStateFlow()

    private val _isHopFirmProfileLoading = MutableStateFlow(false)
    val isHopFirmProfileLoading: StateFlow<Boolean> = _isHopFirmProfileLoading.asStateFlow()

    /**
     * Throws on a missing token or any failed delete, so callers must catch it to show the
     * message.
     */
    suspend fun deleteHopPartyDocument(partyTxnId: Long, revision: Long?) {
        val token = deps.tokenManager.accessToken.first() ?: run {
            throw Exception("Not logged in")
        }
        val body = withColdStartRetry {
            deps.repository.deleteHopPartyDocument(token, partyTxnId, revision)
        }
        // Both the HTTP status and the body's success flag must pass, so a 200 response with
        // success=false still counts as a failure.
        val ok = body.isSuccessful && body.body()?.success == true
        if (!ok) {
            // The server's error message wins, and the generic HTTP text is used only when the
            // body carries none.
            throw Exception(body.body()?.error?.message ?: plainHttpError("Delete failed", body))
        }
    }

    /**
     * Returns null on no token, a failed response, or any exception, so callers cannot tell these
     * cases apart.
     */
    suspend fun fetchHopNextDocNumber(txnType: Int, txnDate: String): String? {
        val token = deps.tokenManager.accessToken.first() ?: return null
        return try {
            val response = withColdStartRetry {
                deps.repository.getHopNextDocNumber(token, txnType, txnDate)
            }
            if (response.isSuccessful && response.body()?.success == true) {
                response.body()?.data?.txnNumber
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("Hop", "fetchHopNextDocNumber", e)
            null
        }
    }

    fun fetchHopFirmProfile(showWakeUi: Boolean = false) {
        deps.scope.launch {
            _isHopFirmProfileLoading.value = true
            try {
                // return@launch sits inside the try, so finally still clears the loading flag when
                // no token is stored.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val res = deps.apiWithWakeRetry(showWakeUi) {
                    deps.repository.getHopFirmProfile(token)
                }
                // A failed or unsuccessful response leaves the previously loaded firm profile in
                // place rather than clearing it.
                if (res.isSuccessful && res.body()?.success == true) {
                    _hopFirmProfile.value = res.body()?.data
                }
            } catch (e: Exception) {
                Log.e("Hop", "fetchHopFirmProfile", e)
            } finally {
                _isHopFirmProfileLoading.value = false
            }
        }
    }

}
