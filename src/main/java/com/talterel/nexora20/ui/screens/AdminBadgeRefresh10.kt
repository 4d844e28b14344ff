package com.talterel.nexora20.ui.screens

import android.content.Context
import com.talterel.nexora20.ui.hop.HopFeedback
import kotlinx.coroutines.CoroutineScope

/** Refreshes the feedback badge for the admin context. */
private class AdminBadgeRefresh10(
    private val feedback: HopFeedback,
    private val adminContext: Context,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Scope argument is unused; the badge refresh always uses the stored admin context.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        feedback.refreshBadge(adminContext)
    }
}
