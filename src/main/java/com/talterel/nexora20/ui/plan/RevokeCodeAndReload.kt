package com.talterel.nexora20.ui.plan

import androidx.compose.runtime.MutableState

internal suspend fun revokeCodeAndReload(
    token: String, code: ActivationCode,
    codes: MutableState<List<ActivationCode>>, users: MutableState<List<PlanUser>>,
) {
    // A failed revoke is ignored; the reload still shows the server's state.
    runCatching { PlanApi.revokeCode(token, code.code) }
    codeDeskReload(token, codes, users)
}
