package com.talterel.nexora20.ui.plan

internal suspend fun revokeInviteAndNotify(token: String, invite: CompanyInvite, onChanged: () -> Unit) {
    // onChanged runs even when the revoke fails, so callers always refresh.
    runCatching { PlanApi.revokeInvite(token, invite.code) }; onChanged()
}
