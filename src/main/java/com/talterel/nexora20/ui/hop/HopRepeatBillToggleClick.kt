package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonElement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the values fixed when it is built, so each click sends the same flip of active.
 */
internal class HopRepeatBillToggleClick(private val scope: CoroutineScope, private val tok: String, private val r: JsonElement, private val active: Boolean, private val ctx: Context, private val reload: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        // The network call runs in a coroutine on the given scope.
        scope.launch {
            hopRepeatBillToggle(tok, r, active, ctx, reload)
        }
    }
}
