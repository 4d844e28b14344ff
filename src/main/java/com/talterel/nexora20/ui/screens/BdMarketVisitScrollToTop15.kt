package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.ScrollState

/**
 * Suspends until the animation to offset 0 ends or the coroutine is cancelled.
 */
internal suspend fun bdMarketVisitScrollToTop15(state: ScrollState) {
    state.animateScrollTo(0)
}
