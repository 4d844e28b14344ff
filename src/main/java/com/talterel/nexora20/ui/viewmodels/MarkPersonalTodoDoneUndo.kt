package com.talterel.nexora20.ui.viewmodels

import kotlinx.coroutines.delay

class MarkPersonalTodoDoneUndo(
    private val viewModel: BdOperationsViewModel,
    private val id: Long
) {
    /**
     * Cancelling this coroutine during the delay leaves the undo id set.
     */
    suspend operator fun invoke() {
        // Drop the undo option after 8 seconds, unless another todo has taken its place
        delay(8000L)
        if (viewModel._personalTodoUndoId.value == id) viewModel._personalTodoUndoId.value = null
    }
}
