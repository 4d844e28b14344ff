package com.talterel.nexora20.ui.viewmodels

import com.talterel.nexora20.data.model.HopLedgerKind

/**
 * Returns the raw repository response with no retry or success check.
 */
internal suspend inline fun HopViewModel.fetchHopLedgerResponse(
    token: String,
    kind: HopLedgerKind,
) = deps.repository.getHopLedger(token, kind)
