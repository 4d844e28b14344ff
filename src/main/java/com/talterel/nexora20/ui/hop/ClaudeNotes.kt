package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * State of the Claude Notes tab: the UI scope its calls are made for (sent as X-Nexora-UI on
 * /api/v1/hop/notes calls instead of the global scope) and the founder flag.
 */
object ClaudeNotes {
    /** Per-call UI scope for notes calls; blank = use the global ActiveUi / firm. */
    @Volatile
    var notesUi: String = ""
        private set

    fun setNotesUi(ui: String) {
        notesUi = ui.trim()
    }

    /** True while the signed-in user is the founder; cleared on sign-out. */
    val founder: MutableState<Boolean> = mutableStateOf(false)
}
