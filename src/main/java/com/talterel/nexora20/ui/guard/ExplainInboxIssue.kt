package com.talterel.nexora20.ui.guard

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun explainInboxIssue(
    token: String,
    business: String,
    it: GuardIssue,
    explained: SnapshotStateMap<Long, String>,
) {
    // Here it is the exception, not the issue; errors become the stored explanation.
    val text = runCatching { GuardApi.explain(token, business, it.id) }.getOrElse {
        it.message ?: "AI failed"
    }
    explained[it.id] = text
}
