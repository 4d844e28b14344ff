package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.ScrollState

/** Scrolls [pageScroll] to the top. */
private suspend fun scrollProfileToTop(pageScroll: ScrollState) {
    // Suspends until the animation finishes or is cancelled.
    pageScroll.animateScrollTo(0)
}
