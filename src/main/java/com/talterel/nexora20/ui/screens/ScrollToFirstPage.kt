package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.pager.PagerState

// Animates the pager back to its first page.
suspend fun scrollToFirstPage(pagerState: PagerState) {
        // Suspends until the scroll animation ends, so call it from a coroutine.
        pagerState.animateScrollToPage(0)
}
