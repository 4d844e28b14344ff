package com.talterel.nexora20.ui.plan

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * App-wide plan state. `features == null` means every feature is allowed.
 */
object PlanUi {
    private val _status = MutableStateFlow<PlanStatus?>(null)
    val status: StateFlow<PlanStatus?> = _status

    private val _panelOpen = MutableStateFlow(false)
    val panelOpen: StateFlow<Boolean> = _panelOpen

    /** True once the status is "expired" or [markExpired] has been called. */
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired

    /** Set by [markBlocked] when access has been blocked. */
    private val _blocked = MutableStateFlow(false)
    val blocked: StateFlow<Boolean> = _blocked

    /** Approval state set via [setApproval]; read by [signInNeedsOwner]. */
    private val _approval = MutableStateFlow<String?>(null)
    val approval: StateFlow<String?> = _approval

    /** Set by [markCompanyEnded] when the company's plan has ended. */
    private val _companyEnded = MutableStateFlow(false)
    val companyEnded: StateFlow<Boolean> = _companyEnded

    /**
     * Only reset clears this flag again.
     */
    fun markCompanyEnded() { _companyEnded.value = true }

    fun markExpired() { _expired.value = true }

    fun markBlocked() { _blocked.value = true }

    fun setApproval(state: String?) { _approval.value = state }

    /** True when the approval state is "approved" or "pending". */
    fun signInNeedsOwner(): Boolean =
        _approval.value == "approved" || _approval.value == "pending"

    fun allows(feature: String): Boolean {
        // A null status or null feature list allows everything, while an empty list blocks every
        // feature.
        val feats = _status.value?.features ?: return true
        return feature in feats
    }

    fun openPanel() { _panelOpen.value = true }
    fun closePanel() { _panelOpen.value = false }

    internal fun setStatus(st: PlanStatus?) {
        _status.value = st
        // Recomputed on every status update, so a later status other than "expired" clears an
        // earlier markExpired.
        _expired.value = st?.status == "expired"
    }

    /**
     * Returns every flag to its initial value, including the approval state that signInNeedsOwner
     * reads.
     */
    fun reset() {
        _status.value = null
        _expired.value = false
        _blocked.value = false
        _companyEnded.value = false
        _approval.value = null
        _panelOpen.value = false
    }
}
