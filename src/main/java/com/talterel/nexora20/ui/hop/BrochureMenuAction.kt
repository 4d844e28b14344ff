package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * A callable that stores this row in menuFor each time it is invoked.
 */
internal class BrochureMenuAction(
    private val row: JsonObject,
    private val menuFor: MutableState<JsonObject?>,
) : () -> Unit {
    override fun invoke() = select()

    private fun select() {
        menuFor.value = row
    }
}
