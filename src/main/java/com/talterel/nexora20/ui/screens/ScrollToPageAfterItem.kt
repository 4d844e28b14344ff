package com.talterel.nexora20.ui.screens

// Animates the pager to the page following item i.
suspend fun scrollToPageAfterItem(pagerState: androidx.compose.foundation.pager.PagerState, i: Int) {
    // With i = 0 this lands on page 1, never page 0.
    pagerState.animateScrollToPage(i + 1)
}
