package com.talterel.nexora20.data.model

import com.talterel.nexora20.ui.viewmodels.HopViewModel
import androidx.lifecycle.viewModelScope
import com.talterel.nexora20.data.model.SaveCompanyProfileRequest
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

fun HopViewModel.saveCompanyProfileOnly(
    companyName: String,
    gstNumber: String?
) {
    deps.scope.launch {
        val name = companyName.trim()
        if (name.isBlank()) {
            deps.showSnackbar("Company name is required")
            return@launch
        }
        try {
            // With no stored token the save ends silently, without a snackbar.
            val token = deps.tokenManager.accessToken.first() ?: return@launch
            // GST is trimmed and uppercased; blank becomes null so it is omitted.
            val response = deps.repository.saveCompanyProfile(
                token,
                SaveCompanyProfileRequest(
                    companyName = name,
                    gstNumber = gstNumber?.trim()?.uppercase()?.takeIf { it.isNotBlank() }
                )
            )
            val body = response.body()
            // Success needs HTTP success, body.success and non-null data; otherwise the current
            // profile stays unchanged.
            if (response.isSuccessful && body != null && body.success && body.data != null) {
                _companyProfile.value = body.data
                deps.showSnackbar("Company profile saved")
            } else {
                // A server error message is shown in preference to the HTTP status text.
                deps.showSnackbar(
                    body?.error?.message
                        ?: plainHttpError("Save failed", response)
                )
            }
        } catch (e: Exception) {
            deps.showSnackbar(e.message ?: "Network error. Check connection and retry.")
        }
    }
}
