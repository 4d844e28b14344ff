package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.PjpImportConflict
import kotlinx.coroutines.flow.first

// When useExcel is set, saves the conflict's incoming day first; then drops the
// conflict from the queue and shows the next one, or finishes when none are left.
internal suspend fun BdOperationsViewModel.resolvePjpImportConflict(
    useExcel: Boolean,
    current: PjpImportConflict,
    planDate: String,
) {
    try {
        if (useExcel) {
            // Without a token, returns silently and leaves the conflict at the queue head.
            val resolvedToken = deps.tokenManager.accessToken.first() ?: return
            val inc = current.incoming
            if (inc != null) {
                val resp = deps.apiWithWakeRetry { resolvePjpImportConflictResponse(resolvedToken, planDate, inc) }
                val body = resp.body()
                // On a failed save the conflict stays queued, so the same one can be retried.
                if (!resp.isSuccessful || body?.success != true) {
                    deps.showSnackbar(body?.error?.message ?: "Unable to save day")
                    return
                }
            }
        }
        val pending = pjpImportConflictQueue
        pending.removeFirstOrNull()
        if (pending.isEmpty()) {
            finishPjpImportConflicts()
        } else {
            // E.g. total 5, 3 still pending after removal: done 2, progress shows 3 of 5.
            val done = pjpImportConflictTotal - pending.size
            _pjpImportConflictProgress.value = done + 1 to pjpImportConflictTotal
            _pjpImportConflict.value = pending.first()
        }
    } catch (e: Exception) {
        deps.showSnackbar(e.message ?: "Unable to resolve import conflict")
    }
}
