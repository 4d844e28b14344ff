package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

private suspend fun hideSheetKeyboard(
    editingRow: MutableState<Int?>,
    sheetWasOpen: MutableState<Boolean>,
    sheetFocus: FocusManager,
    sheetKeys: SoftwareKeyboardController?,
) {
    // While a row is being edited, only record the open sheet so a later call does the hiding.
    if (editingRow.value != null) {
        sheetWasOpen.value = true
        return
    }
    if (!sheetWasOpen.value) return
    sheetWasOpen.value = false
    // Three passes, 150 ms apart.
    repeat(3) {
        sheetFocus.clearFocus(force = true)
        sheetKeys?.hide()
        delay(150)
    }
}
