package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Stores the SO awaiting delete confirmation, replacing any earlier pending SO.
 */
internal class OrderMatchPendingSoDeleteSetter(
    private val pendingSoDeleteState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        pendingSoDeleteState.value = it
    }
}
