package com.talterel.nexora20.ui.hop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

// Dismiss button of the split dialog.
@Composable
private fun splitDialogCloseButton(onClose: () -> Unit) {
    // onClose is passed positionally as onClick, so every tap calls it.
    TextButton(onClose) { Text("Cancel") }
}
