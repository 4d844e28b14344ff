package com.talterel.nexora20.ui.viewmodels

/**
 * Returns the repository response unchecked; callers judge success and body.
 */
internal suspend fun OrderDeskViewModel.fetchPendingSo(token: String) = deps.repository.getPendingSo(token)
