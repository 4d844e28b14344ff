package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject

// Deletes one receipt and refreshes the dialog from the reply.
internal suspend fun deleteReceipt(
    token: String, r: JsonObject, qty: SnapshotStateMap<Int, String>,
    st: MutableState<JsonObject?>, done: MutableState<String?>,
    err: MutableState<String?>, busy: MutableState<Boolean>,
) {
  runCatching {
    // The dialog is rebuilt from the server's reply via fill, not by dropping the receipt locally.
    HopJsonApi.delete(token, "/api/v1/hop/dist/goods-received/receipt/${i(r, "id")}").asJsonObject
  }.onSuccess { res ->
    fill(qty, st, res)
    done.value = "Receipt taken back — its stock went out again."
  }.onFailure { err.value = it.message }
  // Reset whether or not the delete succeeded.
  busy.value = false
}
