package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.google.gson.JsonObject

/** Which account ledger we're viewing. */
object WaLedgerState {
    /**
     * Starts null; these are process-wide, shared by every reader of this object.
     */
    val data: MutableState<JsonObject?> = mutableStateOf<JsonObject?>(null)
    val reload: MutableIntState = mutableIntStateOf(0)
    val accountId: MutableIntState = mutableIntStateOf(0)
}
