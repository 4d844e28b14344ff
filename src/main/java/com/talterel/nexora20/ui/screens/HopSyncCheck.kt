package com.talterel.nexora20.ui.screens

import com.talterel.nexora20.ui.hop.HopSync

/** Runs a [HopSync] check with the given token. */
internal suspend fun checkHopSync(token: String) {
    // Failures are not handled here and propagate to the caller.
    HopSync.check(token)
}
