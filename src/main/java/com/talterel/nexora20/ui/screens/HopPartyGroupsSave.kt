package com.talterel.nexora20.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.saveHopPartyGroupsFromState(
    ctx: Context,
    serverGroups: MutableState<List<String>>
) {
    // The list is read once, when this is called. Later changes to the state are not saved.
    saveHopPartyGroups(ctx, serverGroups.value)
}
