package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.hop.HopJsonApi

// Loads the prefix list for the transaction type and date; on failure the list is left unchanged.
suspend fun fetchPrefixes(tok: String, txnType: Int, txnDate: MutableState<String>, pfxList: MutableState<List<String>>) {
    // A thrown request error or a non-object body leaves the list as is; a response without
    // "prefixes" clears it.
    runCatching { HopJsonApi.get(tok, "/api/v1/hop/party-transactions/next-number?txn_type=$txnType&txn_date=${txnDate.value}").asJsonObject }
        .onSuccess { res ->
            pfxList.value = res.getAsJsonArray("prefixes")?.map { it.asString } ?: emptyList()
        }
}
