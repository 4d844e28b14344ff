package com.talterel.nexora20.ui.viewmodels

import kotlinx.coroutines.delay

internal suspend fun BdOperationsViewModel.fetchDistributorsAfterDelay() {
    // Cancelling the calling coroutine during this 300 ms wait skips the fetch entirely.
    delay(300L)
    fetchDistributors(true, false)
}
