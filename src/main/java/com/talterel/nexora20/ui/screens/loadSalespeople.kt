package com.talterel.nexora20.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.hop.HopJsonApi

internal suspend fun loadSalespeople(offCtx: Context, isEdit: Boolean, spCustId: Long?, spPeople: MutableState<List<JsonObject>>, salespeople: MutableState<List<SalespersonRow>>) {
    val tok = NexoraAppGraph.tokenManager(offCtx).peekAccessToken() ?: return
    val res = runCatching {
        val path = if (spCustId != null) "/api/v1/hop/commission/people?customer_id=$spCustId" else "/api/v1/hop/commission/people"
        HopJsonApi.get(tok, path).asJsonObject
    }
    // On failure both lists keep their current values.
    val obj = res.getOrNull() ?: return
    spPeople.value = obj.getAsJsonArray("people")?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null } ?: emptyList()
    val usual = obj.get("customer_usual")?.takeIf { it.isJsonObject }?.asJsonObject
    // Prefills the customer's usual salesperson only for new entries, and only while no row has a
    // name, so typed input is never overwritten.
    if (usual != null && !isEdit && salespeople.value.all { it.name.isBlank() }) {
        salespeople.value = listOf(SalespersonRow(
            name = usual.get("name")?.asString ?: "",
            pct = if (usual.get("commission_pct")?.isJsonNull == false) hopNum(usual.get("commission_pct").asDouble) else "",
            kind = usual.get("kind")?.let { if (it.isJsonNull) "" else it.asString } ?: "",
        ))
    }
}
