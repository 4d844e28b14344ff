package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState

import com.talterel.nexora20.ui.viewmodels.AuthViewModel

fun refreshSettingsSection(viewModel: AuthViewModel, settingsSection: MutableState<String?>) {
    // Keys must match exactly; any other key does nothing.
    when (settingsSection.value) {
        "gdrive" -> viewModel.fetchGoogleDriveStatus()
        "mail-sync" -> { viewModel.fetchMailSyncStatus(); viewModel.fetchMailSyncPending() }
        "profile" -> viewModel.fetchMyProfile()
        "nexora-troubleshoot" -> viewModel.fetchAskNexoraTroubleshoot()
        // With no section open, only Drive and mail-sync status are refreshed.
        null -> { viewModel.fetchGoogleDriveStatus(); viewModel.fetchMailSyncStatus() }
        else -> { }
    }
}
