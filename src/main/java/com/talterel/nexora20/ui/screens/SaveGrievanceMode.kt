package com.talterel.nexora20.ui.screens

// Persists a custom grievance mode.
suspend fun saveGrievanceMode(tokenManager: com.talterel.nexora20.data.local.TokenManager, mode: String) {
    // Mode is passed as given, with no trimming or checks here.
    tokenManager.addGrievanceCustomMode(mode)
}
