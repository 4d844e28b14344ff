package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talterel.nexora20.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * Returns the coroutine body that fetches AI insights for the current filters. The finally block
 * clears aiBusy whether the fetch succeeds or throws, so it is released on every path.
 */
private fun aiInsightsBlock(
    token: String, key: String,
    from: MutableState<String>, to: MutableState<String>,
    party: MutableState<Pair<String, String>?>,
    item: MutableState<Pair<Long, String>?>,
    insights: MutableState<List<String>?>,
    aiBusy: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    try {
        // Blank date fields become null, and an unselected party or item gives a null id.
        val filters = HopReportFilters(
            fromDate = from.value.ifBlank { null },
            toDate = to.value.ifBlank { null },
            partyId = party.value?.first,
            itemId = item.value?.first,
        )
        insights.value = HopReportsApi.fetchAiInsights(token, key, filters)
    } finally { aiBusy.value = false }
}

/** AI insights card: a title, one bullet line per insight, and a disclaimer. */
@Composable
private fun insightsSection(insightsState: MutableState<List<String>?>) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("✨ " + stringResource(R.string.rep_ai_insights), fontWeight = FontWeight.Bold)
        // One bullet per insight, in list order.
        for (i in readInsights(insightsState)) Text("• $i", style = MaterialTheme.typography.bodySmall)
        Text(
            stringResource(R.string.rep_ai_can_be_wrong),
            color = Color.Gray,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

private fun readQuery(queryState: MutableState<String>): String = queryState.value
private fun writeQuery(queryState: MutableState<String>, s: String) { queryState.value = s }
private fun onLoadClick(
    scope: kotlinx.coroutines.CoroutineScope, keyState: MutableState<String?>, insightsState: MutableState<List<String>?>, partyState: MutableState<Pair<String, String>?>,
    dataState: MutableState<JsonElement?>, errState: MutableState<String?>, itemState: MutableState<Pair<Long, String>?>,
    busyState: MutableState<Boolean>, token: String, toState: MutableState<String>, fromState: MutableState<String>,
) = loadReport(scope, keyState, insightsState, partyState, dataState, errState, itemState, busyState, token, toState, fromState)

private fun onAiInsightsClick(
    scope: kotlinx.coroutines.CoroutineScope, aiBusyState: MutableState<Boolean>, token: String, key: String,
    fromState: MutableState<String>, toState: MutableState<String>, partyState: MutableState<Pair<String, String>?>,
    itemState: MutableState<Pair<Long, String>?>, insightsState: MutableState<List<String>?>,
) {
    // Busy is set here, before launch, and cleared only by the launched block's finally.
    writeAiBusy(aiBusyState, true)
    scope.launch(
        block = aiInsightsBlock(token, key, fromState, toState, partyState, itemState, insightsState, aiBusyState)
    )
}

private fun onPickerDismiss(pickerState: MutableState<String?>) = writePicker(pickerState, null)

private fun onPartyPicked(
    keyState: MutableState<String?>, partyState: MutableState<Pair<String, String>?>,
    cameFromState: MutableState<Pair<String, Pair<String, String>?>?>,
    dataState: MutableState<JsonElement?>, scope: kotlinx.coroutines.CoroutineScope,
    insightsState: MutableState<List<String>?>, errState: MutableState<String?>, itemState: MutableState<Pair<Long, String>?>,
    busyState: MutableState<Boolean>, token: String, toState: MutableState<String>, fromState: MutableState<String>,
    id: String, name: String,
) {
    // The current key and party are saved before the party is overwritten; writing them after
    // would save the new party. A null key is saved as "".
    writeCameFrom(cameFromState, (readKey(keyState) ?: "") to readParty(partyState))
    // Clearing data before loading keeps the previous report from showing under the new key.
    writeParty(partyState, id to name); writeKey(keyState, "party_statement"); writeData(dataState, null)
    loadReport(scope, keyState, insightsState, partyState, dataState, errState, itemState, busyState, token, toState, fromState)
}

private fun onItemPicked(
    keyState: MutableState<String?>, partyState: MutableState<Pair<String, String>?>,
    cameFromState: MutableState<Pair<String, Pair<String, String>?>?>,
    itemState: MutableState<Pair<Long, String>?>, dataState: MutableState<JsonElement?>,
    scope: kotlinx.coroutines.CoroutineScope, insightsState: MutableState<List<String>?>,
    errState: MutableState<String?>, busyState: MutableState<Boolean>, token: String,
    toState: MutableState<String>, fromState: MutableState<String>, pid: Long, name: String,
) {
    // Same order as for a party. The saved pair holds the key and the party, not the previous
    // item.
    writeCameFrom(cameFromState, (readKey(keyState) ?: "") to readParty(partyState))
    // The item id is the Long pid, while a party id is a String.
    writeItem(itemState, pid to name); writeKey(keyState, "stock_movement"); writeData(dataState, null)
    loadReport(scope, keyState, insightsState, partyState, dataState, errState, itemState, busyState, token, toState, fromState)
}

private fun onAccountClick(acct: String) {
    // The account reaches the account statements report through HopMode.focusAccountQuery, which
    // is set before navigate changes.
    HopMode.focusAccountQuery.value = acct
    HopMode.navigate.value = "account_statements"
}

/**
 * Any value other than "party", null-free strings included, shows the item title.
 */
@Composable
private fun pickerTitle(which: String) { Text(if (which == "party") "Choose party" else "Choose item") }
