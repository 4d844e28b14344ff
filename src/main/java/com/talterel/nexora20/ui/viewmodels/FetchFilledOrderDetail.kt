package com.talterel.nexora20.ui.viewmodels

/** Fetch a filled-order detail. */
internal suspend fun OrderDeskViewModel.fetchFilledOrderDetail(
        authToken: String,
        id: Long,
) = deps.repository.getFilledOrderDetail(authToken, id)
