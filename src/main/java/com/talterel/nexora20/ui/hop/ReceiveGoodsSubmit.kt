package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject

// Posts the typed quantities as a goods-received receipt for the bill.
private suspend fun submitReceive(
    token: String, billId: Int, qty: SnapshotStateMap<Int, String>,
    day: MutableState<String>, note: MutableState<String>,
    st: MutableState<JsonObject?>, done: MutableState<String?>,
    err: MutableState<String?>, busy: MutableState<Boolean>,
) {
  runCatching {
    // Only positive numeric quantities become receipt lines.
    val lines = qty.entries.mapNotNull { (aid, q) ->
      q.toDoubleOrNull()?.takeIf { it > 0 }?.let { v -> mapOf("product_id" to aid, "qty" to v) }
    }
    // If every quantity is blank, unparsable or zero, lines is empty and the post still goes out.
    val body = mapOf("received_on" to day.value,
      "note" to note.value.trim(),
      "lines" to lines)
    HopJsonApi.post(token, "/api/v1/hop/dist/goods-received/$billId", body).asJsonObject
  }.onSuccess { res ->
    fill(qty, st, res)
    // Cleared only on success; a failure keeps the typed note.
    note.value = ""
    done.value = "Received — stock is up."
  }.onFailure { err.value = it.message }
  // Reset after both outcomes.
  busy.value = false
}

/** Shows bill [res] and fills each line's box with the quantity still to come. */
internal fun fill(qty: SnapshotStateMap<Int, String>, st: MutableState<JsonObject?>, res: JsonObject) {
    st.value = res
    qty.clear()
    for (li in arr(res, "lines")) {
        val pending = d(li, "pending")
        if (pending > 0) qty[i(li, "product_id")] = num(pending)
    }
}
