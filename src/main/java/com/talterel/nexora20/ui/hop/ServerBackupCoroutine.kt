package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

/**
 * Asks the server to create a backup and bumps the reload counter when it succeeds.
 */
internal class ServerBackupCoroutine(
    private val token: String,
    private val msgState: MutableState<String?>,
    private val reloadState: MutableState<Int>,
    private val busyState: MutableState<Boolean>
) {
    suspend fun run() {
            // Only success bumps the reload counter; a failure shows the exception message
            // instead.
            runCatching { serverBackupsCall(token, "POST", "/api/v1/hop/backups") }
                .onSuccess { msgState.value = "Backup saved on the server"; reloadState.value = reloadState.value + 1 }
                .onFailure { msgState.value = it.message }
            // Cleared whether the call succeeded or failed.
            busyState.value = false
        
    }
}
