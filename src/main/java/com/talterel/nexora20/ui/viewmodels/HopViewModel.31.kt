package com.talterel.nexora20.ui.viewmodels

import android.util.Log
import com.talterel.nexora20.data.model.CompanyProfileData
import com.talterel.nexora20.data.model.SaveCompanyProfileRequest
import com.talterel.nexora20.data.model.UpdateUserProfileRequest
import com.talterel.nexora20.data.model.UserProfileData
import com.talterel.nexora20.ui.viewmodels.core.NexoraViewModelDeps
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class HopViewModel(internal val deps: NexoraViewModelDeps) {

    private val _companyProfile = MutableStateFlow<CompanyProfileData?>(null)
    private val _userProfile = MutableStateFlow<UserProfileData?>(null)
    private val _isProfileSaving = MutableStateFlow(false)
    private val _profileError = MutableStateFlow<String?>(null)

    fun saveMyProfile(
        username: String,
        fullName: String,
        email: String,
        phone: String,
        newPassword: String?,
        companyName: String?,
        gstNumber: String?,
        employeeId: String?,
        onSuccess: () -> Unit
    ) {
        deps.scope.launch {
            _isProfileSaving.value = true
            // Clears the error left by a previous attempt.
            _profileError.value = null
            try {
                val token = deps.tokenManager.accessToken.first()
                    ?: run {
                        _profileError.value = "Not logged in"
                        return@launch
                    }
                val uid = username.trim()
                if (uid.isBlank()) {
                    _profileError.value = "User Id is required"
                    return@launch
                }
                val company = companyName?.trim().orEmpty()
                val gst = gstNumber?.trim()?.uppercase().orEmpty()
                // Rejected before any network call, so nothing is saved. A company name without
                // GST is allowed.
                if (gst.isNotEmpty() && company.isEmpty()) {
                    _profileError.value = "Company name is required when GST is set"
                    return@launch
                }

                // 1) user profile: blank fields are sent as null
                val userRes = deps.repository.updateMyProfile(
                    token,
                    UpdateUserProfileRequest(
                        username = uid,
                        email = email.trim().ifBlank { null },
                        fullName = fullName.trim().ifBlank { null },
                        phone = phone.trim().ifBlank { null },
                        // employeeId is always sent, empty when missing
                        employeeId = employeeId?.trim().orEmpty(),
                        password = newPassword?.trim()?.ifEmpty { null }
                    )
                )
                val userBody = userRes.body()
                if (!userRes.isSuccessful || userBody == null || !userBody.success || userBody.data == null) {
                    val msg = when (val code = userRes.code()) {
                        // Gateway errors get a retry hint instead of the server's message.
                        502, 503, 504 -> "NEXORA is busy or starting up. Wait about 30 seconds and tap Save again."
                        else -> userBody?.error?.message
                            ?: deps.parseHttpErrorMessage(userRes.errorBody()?.string())
                            ?: plainHttpError("Save failed", code)
                    }
                    _profileError.value = msg
                    return@launch
                }
                val savedUser = userBody.data!!
                _userProfile.value = savedUser
                // The session is updated before the company save, so it reflects the new user data
                // even if that save fails.
                deps.bd!!.applyProfileToSession(savedUser)
                // Falls back to the trimmed input when the server returns no username.
                deps.tokenManager.rememberUsername(savedUser.username ?: uid)

                // 2) company profile with optional GST
                if (company.isNotEmpty()) {
                    // Runs only after the user profile is saved. A failure here leaves those user
                    // changes in place, which is why the message says the profile was saved.
                    val companyRes = deps.repository.saveCompanyProfile(
                        token,
                        SaveCompanyProfileRequest(
                            companyName = company,
                            gstNumber = gst.ifBlank { null }
                        )
                    )
                    val companyBody = companyRes.body()
                    val savedCompany = companyBody?.data
                    if (!companyRes.isSuccessful || companyBody == null || !companyBody.success || savedCompany == null) {
                        _profileError.value = companyBody?.error?.message
                            ?: plainHttpError("Profile saved, but company save failed", companyRes)
                        return@launch
                    }
                    _companyProfile.value = savedCompany
                }

                deps.showSnackbar("Profile saved")
                // Reached only when the user save succeeded and the company save succeeded or was
                // skipped.
                onSuccess()
            } catch (e: Exception) {
                _profileError.value = e.message
                Log.e("Hop", "saveMyProfile", e)
            } finally {
                // Also runs on every early return@launch inside the try, so the saving flag never
                // stays true.
                _isProfileSaving.value = false
            }
        }
    }
}
