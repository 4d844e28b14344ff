package com.talterel.nexora20.ui.viewmodels

/** Thin repository call that rechecks an SO without a sheet. */
internal suspend fun OrderDeskViewModel.recheckNoSheetCall(
        authToken: String,
        id: Long,
) = deps.repository.recheckSoNoSheet(authToken, id)
