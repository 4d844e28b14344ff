package com.talterel.nexora20.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyLastActiveShell(shell: String?) {
    // Null clears the stored key, since preferences cannot hold null.
    if (shell != null) {
        set(TokenManager.LAST_ACTIVE_SHELL_KEY, shell)
    } else {
        remove(TokenManager.LAST_ACTIVE_SHELL_KEY)
    }
}
