package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.talterel.nexora20.R
import kotlinx.serialization.json.JsonElement
import java.time.LocalDate

// Reports that need a party chosen.
private val NEEDS_PARTY = setOf("party_statement", "party_item")

/** Open a report and clear its previous data. */
private fun onReportKeySelected(
    keyState: MutableState<String>,
    dataState: MutableState<JsonElement?>,
    rk: String,
) { setKey(keyState, rk); setData(dataState, null) }

/** Go back from the current report. */
private fun backAndReset(
    cameFrom: MutableState<String?>,
    key: MutableState<String>,
    party: MutableState<Pair<String, String>?>,
    data: MutableState<JsonElement?>,
    err: MutableState<String?>,
    scope: kotlinx.coroutines.CoroutineScope,
    insights: MutableState<JsonElement?>,
    item: MutableState<Pair<Long, String>?>,
    busy: MutableState<Boolean>,
    token: String,
    to: MutableState<String>,
    from: MutableState<String>,
) { goBack(cameFrom, key, party, data, err, scope, insights, item, busy, token, to, from) }

/** Build the query string for report k. */
private fun queryFor(
    k: String,
    to: MutableState<String>,
    from: MutableState<String>,
    party: MutableState<Pair<String, String>?>,
    item: MutableState<Pair<Long, String>?>,
): String = query(to, from, party, item, k)

/** Set the To date. */
private fun onToValueChange(toState: MutableState<String>, it: String) { setTo(toState, it) }

/** Set the To date. */
private fun onToValueChangeFromPicker(toState: MutableState<String>, it: String) { setTo(toState, it) }

/** Set the From date. */
private fun onFromValueChange(fromState: MutableState<String>, it: String) { setFrom(fromState, it) }

/** Set the To date. */
private fun onToValueChangeFromClear(toState: MutableState<String>, it: String) { setTo(toState, it) }

/** Open the party picker. */
private fun onPickParty(picker: MutableState<String?>) { setPicker(picker, "party") }

@Composable
private fun RowScope.partyLabel(
    k: String,
    party: MutableState<Pair<String, String>?>,
) {
    // A chosen party's name wins. With none, the wording depends on whether report k is in
    // NEEDS_PARTY.
    Text(partyOf(party)?.second ?: if (k in NEEDS_PARTY) "Choose party" else "All parties")
}

/** Open the item picker. */
private fun onPickItem(picker: MutableState<String?>) { setPicker(picker, "item") }

@Composable
private fun RowScope.itemLabel(
    item: MutableState<Pair<Long, String>?>,
) {
    Text(itemOf(item)?.second ?: "Choose item")
}

@Composable
private fun periodChips(
    period: String,
    fyStart: String,
    today: LocalDate,
    lm: LocalDate,
    scope: kotlinx.coroutines.CoroutineScope,
    token: String,
    from: MutableState<String>,
    to: MutableState<String>,
    key: MutableState<String>,
    insights: MutableState<JsonElement?>,
    party: MutableState<Pair<String, String>?>,
    data: MutableState<JsonElement?>,
    err: MutableState<String?>,
    item: MutableState<Pair<Long, String>?>,
    busy: MutableState<Boolean>,
) {
    val thisFy = stringResource(R.string.rep_this_fy)
    // The keys are the plain values the lambda captures. A new fyStart, today, scope or token
    // rebuilds it, while the state holders are shared by reference.
    val onThisFy = remember(fyStart, today, scope, token) {
        {
            // Both dates are set before load, which is handed the same From/To holders, so the
            // fetch uses the new range.
            setFrom(from, fyStart)
            setTo(to, today.toString())
            load(scope, key, insights, party, data, err, item, busy, token, to, from)
        }
    }
    // The chip is highlighted when the caller's period is "fy".
    RepChip(thisFy, period == "fy", onThisFy)
    val thisMonth = stringResource(R.string.rep_this_month)
    val onThisMonth = remember(today, scope, token) {
        {
            // The range runs from the first of the current month through today, inclusive.
            val s = today.withDayOfMonth(1).toString()
            setFrom(from, s)
            setTo(to, today.toString())
            load(scope, key, insights, party, data, err, item, busy, token, to, from)
        }
    }
    RepChip(thisMonth, period == "month", onThisMonth)
    val lastMonth = stringResource(R.string.rep_last_month)
    val onLastMonth = remember(lm, scope, token) {
        {
            val s = lm.withDayOfMonth(1).toString()
            setFrom(from, s)
            // lengthOfMonth gives the real last day, so a leap-year February ends on the 29th and
            // April on the 30th.
            setTo(to, lm.withDayOfMonth(lm.lengthOfMonth()).toString())
            load(scope, key, insights, party, data, err, item, busy, token, to, from)
        }
    }
    RepChip(lastMonth, period == "last", onLastMonth)
}

@Composable
private fun actionButtons(
    busy: MutableState<Boolean>,
    key: MutableState<String>,
    insights: MutableState<JsonElement?>,
    party: MutableState<Pair<String, String>?>,
    data: MutableState<JsonElement?>,
    err: MutableState<String?>,
    item: MutableState<Pair<Long, String>?>,
    to: MutableState<String>,
    from: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    token: String,
    aiBusy: MutableState<Boolean>,
    k: String,
) {
    val onClickShow = remember(scope, token) {
        {
            load(scope, key, insights, party, data, err, item, busy, token, to, from)
        }
    }
    // Show is disabled while a load is running, so this button cannot start a second one on top of
    // it.
    RepShowButton(!isBusy(busy), onClickShow)
    // k is captured by value, so it is a key. Switching reports gives a lambda that runs AI on the
    // current report.
    val onClickAi = remember(scope, token, k) {
        {
            runAi(scope, aiBusy, token, k, to, from, party, item, insights)
        }
    }
    // The pill is enabled only after report data has loaded, and it tracks its own busy flag apart
    // from Show.
    RepAiPill(isAiBusy(aiBusy), dataOf(data) != null, onClickAi)
}
