package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlin.collections.mapOf

/** Submits the shipment details of one bill to the hop server. */
internal suspend fun shipmentSubmit(
    token: String,
    bill: JsonObject,
    lr: MutableState<String>,
    carrier: MutableState<String>,
    vehicle: MutableState<String>,
    dispatchedOn: MutableState<String>,
    eta: MutableState<String>,
    receivedOn: MutableState<String>,
    note: MutableState<String>,
    onDone: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Any exception, including one from reading the bill id, becomes the error text instead of
    // propagating. onDone runs only when the post returns normally.
    runCatching {
        val billId = i(bill, "bill_txn_id")
        HopJsonApi.post(
            token, "/api/v1/hop/dist/shipments/$billId",
            mapOf(
                "lr_no" to lr.value,
                "transporter" to carrier.value,
                "vehicle_no" to vehicle.value,
                "dispatched_on" to dispatchedOn.value,
                "eta" to eta.value,
                "received_on" to receivedOn.value,
                "note" to note.value,
            ),
        )
    }.onSuccess { onDone() }.onFailure { error.value = it.message }
    // Cleared after both success and failure, and only once onDone or the error update has run.
    busy.value = false
}
