package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal class TransferGodownJob(
  private val token: String,
  private val body: JsonObject,
  private val msg: MutableState<String?>,
  private val reload: MutableState<Int>,
  private val err: MutableState<String?>,
) {
  suspend fun execute() {
    runCatching {
      hopPostJson(token, "/api/v1/hop/godowns/transfer", body)
    }.onSuccess {
      msg.value = "Moved"
      // Bumped only on success, so a failed transfer leaves the list as it was and reports through
      // err.
      reload.value = reload.value + 1
    }.onFailure { e ->
      err.value = e.message
    }
  }
}
