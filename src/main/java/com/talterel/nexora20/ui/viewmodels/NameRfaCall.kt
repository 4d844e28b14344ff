package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.RfaNameRequest

/** Thin repository call that names an RFA (name is trimmed before sending). */
internal suspend fun OrderDeskViewModel.nameRfaCall(
        authToken: String,
        rfa: String,
        name: String,
        category: String?,
) = deps.repository.nameRfa(authToken, RfaNameRequest(rfa, name.trim(), category))
