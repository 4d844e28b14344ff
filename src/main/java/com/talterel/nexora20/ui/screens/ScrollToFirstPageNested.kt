package com.talterel.nexora20.ui.screens

// Animates the pager back to its first page from inside the grievances pane content.
suspend fun scrollToFirstPageNested(pagerState: androidx.compose.foundation.pager.PagerState) {
    // The target is always page 0, whatever page is current.
    pagerState.animateScrollToPage(0)
}
