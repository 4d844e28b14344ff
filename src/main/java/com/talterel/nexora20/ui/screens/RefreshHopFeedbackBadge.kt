package com.talterel.nexora20.ui.screens

private suspend fun refreshHopFeedbackBadge(context: android.content.Context) {
    // Only forwards to HopFeedback.refreshBadge and adds no error handling.
    com.talterel.nexora20.ui.hop.HopFeedback.refreshBadge(context)
}
