package com.talterel.nexora20.ui.viewmodels

class DsrVisitIssuesSaver(
    private val model: BdOperationsViewModel,
    private val uid: Long,
    private val issues: List<String>
) {
    fun save() {
        // Key must stay equal to the one DsrVisitIssuesLoader reads back.
        model.deps.offlineCache.save(uid, "dsr_issues", issues)
    }
}
