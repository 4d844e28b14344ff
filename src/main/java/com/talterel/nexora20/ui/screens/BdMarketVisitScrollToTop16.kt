package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.ScrollState

/**
 * Needs a coroutine scope; suspends while the scroll animation runs.
 */
internal suspend fun bdMarketVisitScrollToTop16(state: ScrollState) { state.animateScrollTo(0) }
