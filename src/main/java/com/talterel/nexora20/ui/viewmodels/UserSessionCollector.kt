package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.UserSession
import kotlinx.coroutines.flow.FlowCollector

private class UserSessionCollector(
    private val viewModel: AuthSessionViewModel,
) : FlowCollector<UserSession?> {
    override suspend fun emit(value: UserSession?) {
        if (value == null) {
            viewModel._userSession.value = null
            return
        }
        // A null session always clears state. A non-null session is ignored while auth is Idle.
        if (viewModel._authState.value !is AuthState.Idle) {
            viewModel._userSession.value = value
        }
    }
}
