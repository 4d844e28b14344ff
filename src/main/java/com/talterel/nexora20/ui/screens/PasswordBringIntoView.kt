package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/**
 * Waits 280 ms, the same as the username field, before scrolling.
 */
suspend fun passwordBringIntoView(requester: BringIntoViewRequester) {
    delay(280)
    requester.bringIntoView()
}
