package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.data.model.HopCreateComplaintRequest
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

/** Create a complaint and close the form on success; on failure show the error. */
internal suspend fun saveHopComplaint(
    viewModel: AuthViewModel,
    request: HopCreateComplaintRequest,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    showCreate: MutableState<Boolean>,
) {
    saving.value = true
    // A stale message from an earlier attempt must not linger while retrying.
    error.value = null
    try {
        viewModel.createHopComplaint(request)
        // Reached only when creation did not throw, so a failed save leaves the form open.
        showCreate.value = false
    } catch (e: Exception) {
        error.value = e.message ?: "Save failed"
    } finally {
        // Runs on every exit path, clearing the busy state.
        saving.value = false
    }
}
