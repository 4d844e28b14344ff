package com.talterel.nexora20.ui.viewmodels

class DsrVisitIssuesLoader(
    private val model: BdOperationsViewModel,
    private val uid: Long
) {
    /**
     * Key must match DsrVisitIssuesSaver; callers must handle a null result.
     */
    fun load(): List<String>? =
        model.deps.offlineCache.load(uid, "dsr_issues", DsrVisitIssuesType().type)
}
