package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.DisposableEffectResult

private class HopAdminNotesPaneDisposable : DisposableEffectResult {
                    override fun dispose() {
                        // Leaving composition resets the notes UI to blank.
                        ClaudeNotes.setNotesUi("")
                    }
                }
