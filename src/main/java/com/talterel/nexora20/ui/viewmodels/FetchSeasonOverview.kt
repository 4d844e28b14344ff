package com.talterel.nexora20.ui.viewmodels

/** Fetch the filled-orders seasonal overview. */
internal suspend fun OrderDeskViewModel.fetchSeasonOverview(authToken: String) =
        deps.repository.getFilledOrdersSeasonOverview(authToken)
