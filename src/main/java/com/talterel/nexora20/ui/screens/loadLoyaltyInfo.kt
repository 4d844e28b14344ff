package com.talterel.nexora20.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi

internal suspend fun loadLoyaltyInfo(loyCtx: Context, custId: Long?, loyaltyInfo: MutableState<JsonObject?>, editPartyTxnId: Long?) {
    // Cleared first, so a missing token, a null customer or a failed request all leave null rather
    // than the previous customer's info.
    loyaltyInfo.value = null
    val tok = NexoraAppGraph.tokenManager(loyCtx).peekAccessToken() ?: return
    if (custId == null) return
    val res = runCatching {
        val billQs = if (editPartyTxnId != null) "&bill_id=$editPartyTxnId" else ""
        HopJsonApi.get(tok, "/api/v1/hop/loyalty?customer_id=$custId$billQs").asJsonObject
    }
    res.getOrNull()?.let { loyaltyInfo.value = it }
}
