package com.talterel.nexora20.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Selecting "called" is ignored while any status other than "pending"/"called" is selected.
// "pending" and "called" replace the selection, a selected status is removed (falling back
// to "pending"), and any other status replaces the selection.
private fun toggleStatus(selectedStatuses: MutableState<Set<String>>, key: String) {
    if (key == "called" && selectedStatuses.value.any { it !in setOf("pending", "called") }) return
    var next: Set<String> = when {
        key == "pending" -> setOf("pending")
        key == "called" -> setOf("called")
        // Dropping "pending" as well means unselecting "x" from {"x", "pending"} leaves an empty
        // set rather than a lone "pending".
        key in selectedStatuses.value -> selectedStatuses.value - key - "pending"
        else -> setOf(key)
    }
    // Only a removal can empty the set; it falls back to "pending", so nothing-selected never
    // reaches the state.
    if (key != "pending" && key != "called" && key in selectedStatuses.value && next.isEmpty()) {
        next = setOf("pending")
    }
    selectedStatuses.value = withImplicitCalled(next)
}

private fun setShowDiscardConfirm(showDiscardConfirm: MutableState<Boolean>, show: Boolean) {
    showDiscardConfirm.value = show
}

@Composable
private fun DiscardButton(onDiscard: () -> Unit, showDiscardConfirm: MutableState<Boolean>) {
    // Keyed on onDiscard so a new callback rebuilds the handler instead of reusing a stale one.
    TextButton(onClick = remember(onDiscard) {
        {
            // Hidden before onDiscard runs, so the prompt is closed even if onDiscard throws.
            setShowDiscardConfirm(showDiscardConfirm, false)
            onDiscard()
        }
    }) {
        Text("Discard")
    }
}

@Composable
private fun KeepEditingButton(showDiscardConfirm: MutableState<Boolean>) {
    TextButton(onClick = remember { { setShowDiscardConfirm(showDiscardConfirm, false) } }) {
        Text("Keep editing")
    }
}
