package com.talterel.nexora20.ui.screens

/**
 * Page index + 1 follows the item; index 2 opens page 3.
 */
suspend fun scrollToPageAfterIndex(pagerState: androidx.compose.foundation.pager.PagerState, index: Int) {
    pagerState.animateScrollToPage(index + 1)
}
