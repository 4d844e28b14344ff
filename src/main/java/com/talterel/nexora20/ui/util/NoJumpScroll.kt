package com.talterel.nexora20.ui.util

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Velocity

// Consumes all leftover scroll and fling so it never reaches the parents.
val MenuScrollStop: NestedScrollConnection = object : NestedScrollConnection {
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset = available

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity = available
}


// Blocks automatic bring-into-view scrolling unless the keyboard is open.
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
fun NoJumpScroll(content: @Composable () -> Unit) {
    val density = LocalDensity.current
    // The keyboard only counts as open when its bottom inset exceeds 100 pixels, so an inset of
    // exactly 100 counts as closed.
    val keyboardVisible = WindowInsets.isImeVisible && WindowInsets.ime.getBottom(density) > 100
    val default = LocalBringIntoViewSpec.current
    // Keyed on both values so the spec is rebuilt when the keyboard opens or closes; otherwise it
    // would keep the old flag.
    val spec = remember(keyboardVisible, default) {
        object : BringIntoViewSpec {
            /**
             * Returning 0 cancels the scroll. With the keyboard open, the surrounding spec's
             * distance is used.
             */
            override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float =
                if (keyboardVisible) default.calculateScrollDistance(offset, size, containerSize) else 0f
        }
    }
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec) { content() }
}

@Composable
fun rememberGuardedScrollState(): ScrollState = rememberScrollState()

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun rememberKeyboardOpen(): Boolean {
    val density = LocalDensity.current
    // Keep this threshold the same as in NoJumpScroll.
    return WindowInsets.isImeVisible && WindowInsets.ime.getBottom(density) > 100
}
