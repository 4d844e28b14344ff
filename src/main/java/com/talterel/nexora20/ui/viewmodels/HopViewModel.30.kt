package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.CompanyProfileData
import com.talterel.nexora20.data.model.UserProfileData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HopViewModel(internal val deps: NexoraViewModelDeps) {

    private val _userProfile = MutableStateFlow(UserProfileData())
    private val _isProfileLoading = MutableStateFlow(false)
    private val _profileError = MutableStateFlow<String?>(null)
    private val _companyProfile = MutableStateFlow<CompanyProfileData?>(null)
    private val _isCompanyLoading = MutableStateFlow(false)

    /** Security / profile — load profile + company rows from backend. */
    fun fetchMyProfile() {
        deps.scope.launch {
            _isProfileLoading.value = true
            _profileError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                if (token == null) {
                    _profileError.value = "Not logged in"
                    // Returning here still runs the finally block, so the loading flag is reset.
                    return@launch
                }
                val response = deps.repository.getMyProfile(token)
                val body = response.body()
                if (response.isSuccessful && body != null && body.success && body.data != null) {
                    _userProfile.value = body.data
                    deps.bd!!.applyProfileToSession(body.data)
                } else {
                    // The server's own error message takes priority over the HTTP-status fallback.
                    _profileError.value = body?.error?.message ?: plainHttpError("Could not load profile", response)
                }
            } catch (e: Exception) {
                // An exception with no message leaves the error null.
                _profileError.value = e.message
                Log.e("Hop", "fetchMyProfile", e)
            } finally {
                _isProfileLoading.value = false
            }
        }
        // Starts its own coroutine, so the company fetch runs alongside the profile fetch and does
        // not wait for its result.
        fetchCompanyProfile()
    }

    fun fetchCompanyProfile() {
        deps.scope.launch {
            _isCompanyLoading.value = true
            try {
                // A missing token ends the fetch with no error recorded; the finally block still
                // clears the flag.
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.getCompanyProfile(token)
                val body = response.body()
                // A successful response with null data replaces any earlier company profile with
                // null.
                if (response.isSuccessful && body != null && body.success) {
                    _companyProfile.value = body.data
                }
            } catch (e: Exception) {
                Log.e("Hop", "fetchCompanyProfile", e)
            } finally {
                _isCompanyLoading.value = false
            }
        }
    }

    fun saveCompanyProfileOnly(companyName: String, gstNumber: String?) {
        deps.scope.launch {
            _isCompanyLoading.value = true
            try {
                val token = deps.tokenManager.accessToken.first() ?: return@launch
                val response = deps.repository.updateCompanyProfile(token, companyName, gstNumber)
                if (response.isSuccessful) {
                    // The refetch is launched separately, so this block's finally clears the
                    // loading flag without waiting for it.
                    fetchCompanyProfile()
                }
            } catch (e: Exception) {
                Log.e("Hop", "saveCompanyProfileOnly", e)
            } finally {
                _isCompanyLoading.value = false
            }
        }
    }

}
