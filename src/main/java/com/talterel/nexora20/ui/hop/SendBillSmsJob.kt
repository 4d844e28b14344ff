package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal class SendBillSmsJob(
  private val token: String,
  private val partyTxnId: Long,
  private val msg: MutableState<String?>,
) {
  suspend fun execute() {
    runCatching {
      val share = HopJsonApi.get(token, "/api/v1/hop/party-transactions/$partyTxnId/share?kind=bill")
        .asJsonObject
      val body = JsonObject().apply {
        // A field absent from the share response is sent as an empty string instead of failing the
        // send.
        addProperty("phone", share["phone"]?.asString.orEmpty())
        addProperty("text", share["text"]?.asString.orEmpty())
        addProperty("kind", "bill")
      }
      hopPostJson(token, "/api/v1/hop/sms/send", body)
    }.onSuccess {
      msg.value = "SMS sent"
    }.onFailure { e ->
      msg.value = e.message
    }
  }
}
