package com.talterel.nexora20.ui.viewmodels

import android.util.Log

import kotlinx.coroutines.flow.first

suspend fun BdOperationsViewModel.refreshReminderScheduleSource(providedToken: String?) {
    try {
        // With no token, returns silently and keeps the previous reminder list.
        val token = providedToken ?: deps.tokenManager.accessToken.first() ?: return
        val resp = deps.apiWithWakeRetry { fetchPersonalTodoList(token) }
        // A missing success flag counts as success; only an explicit false skips the update.
        if (resp.isSuccessful && resp.body()?.success != false) {
            val todos = resp.body()?.data?.todos ?: emptyList()
            _personalTodosForReminders.value = todos.filter { it.status != "done" }
        }
    } catch (e: Exception) {
        Log.e("BdOps", "reminder schedule source", e)
    }
}
