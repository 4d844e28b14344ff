package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal class SaveGstRefsJob(
  private val token: String,
  private val partyTxnId: Long,
  private val irn: MutableState<String>,
  private val ack: MutableState<String>,
  private val eway: MutableState<String>,
  private val msg: MutableState<String?>,
) {
  suspend fun execute() {
    runCatching {
      val body = JsonObject().apply {
        // Values go out untrimmed and unchecked, so blank fields are sent as empty strings.
        addProperty("irn", irn.value)
        addProperty("ack_no", ack.value)
        addProperty("eway_bill_no", eway.value)
      }
      postJson(token, "/api/v1/hop/party-transactions/$partyTxnId/gst-refs", body)
    }.onSuccess {
      // Success and failure share msg, so an error replaces any earlier text.
      msg.value = "Saved."
    }.onFailure { e ->
      msg.value = e.message
    }
  }
}
