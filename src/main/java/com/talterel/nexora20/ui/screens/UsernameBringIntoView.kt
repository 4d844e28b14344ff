package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

/** Pulls the field into view after a short delay. */
suspend fun usernameBringIntoView(requester: BringIntoViewRequester) {
    // Cancelling the calling coroutine during this wait skips the scroll entirely.
    delay(280)
    requester.bringIntoView()
}
