package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState

/** Assigns the CI to the season and reports the result through `done`. On success the list is
 *  reloaded by bumping `reloadKey`, then `onAssigned` runs.
 */
internal suspend fun assignSeasonAndReload(
    token: String, ci: UnassignedCi, season: String, category: String,
    done: (Boolean) -> Unit, onAssigned: () -> Unit, reloadKey: MutableState<Int>,
) {
    val ok = assignSeason(token, ci, season, category)
    // done always receives the result; reloadKey and onAssigned are touched only when assignment
    // succeeded.
    done(ok)
    if (ok) { reloadKey.value += 1; onAssigned() }
}
