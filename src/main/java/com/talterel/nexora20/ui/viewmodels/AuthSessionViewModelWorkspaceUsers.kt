package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.flow.first

suspend fun AuthSessionViewModel.loadWorkspaceUsers(reset: Boolean) {
    val nextPage = if (reset) 1 else _workspaceUsersPage.value + 1
    // A reset always proceeds. Load-more stops if a load-more is already running or the next page
    // is past the last.
    if (!reset && (_isWorkspaceUsersLoadingMore.value || nextPage > _workspaceUsersTotalPages.value)) return
    if (!reset) {
        _isWorkspaceUsersLoadingMore.value = true
    } else {
        _isWorkspaceUsersLoading.value = true
    }
    try {
        // With no token this returns early, but finally still clears both loading flags.
        val token = deps.tokenManager.accessToken.first() ?: return
        val query = _workspaceUsersSearch.value.trim().ifEmpty { null }
        val role = _workspaceUsersRoleFilter.value
        val response = deps.repository.listWorkspaceUsers(
            token = token,
            query = query,
            role = role,
            page = nextPage,
            pageSize = 25,
        )
        // A load-more page fetched for filters that have since changed belongs to an older list.
        if (!reset && (query != _workspaceUsersSearch.value.trim().ifEmpty { null } || role != _workspaceUsersRoleFilter.value)) return
        val env = response.body()
        if (response.isSuccessful && env?.success == true) {
            val page = env.data
            if (page != null) {
                val list = page.items
                _workspaceUsers.value =
                    if (reset) list else (_workspaceUsers.value + list)
                _workspaceUsersPage.value = page.page
                _workspaceUsersTotalPages.value = page.totalPages
                _workspaceUsersTotal.value = page.total
                // Earlier stats are kept when the page has none.
                page.stats?.let { _workspaceUserStats.value = it }
            } else {
                deps.showSnackbar("Could not read team list. Update the app or retry after server deploy.")
            }
        } else {
            deps.showSnackbar(env?.error?.message ?: plainHttpError("Could not load users", response))
        }
    } catch (e: Exception) {
        deps.showSnackbar(e.message ?: "Network error. Check connection and retry.")
    } finally {
        _isWorkspaceUsersLoading.value = false
        _isWorkspaceUsersLoadingMore.value = false
    }
}
