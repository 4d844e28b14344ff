package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal class AddGodownJob(
  private val token: String,
  private val newName: MutableState<String>,
  private val msg: MutableState<String?>,
  private val reload: MutableState<Int>,
  private val err: MutableState<String?>,
) {
  suspend fun execute() {
    runCatching {
      val body = JsonObject().apply {
        addProperty("name", newName.value.trim())
      }
      hopPostJson(token, "/api/v1/hop/godowns", body)
    }.onSuccess {
      // Reads the name before the next line clears it; swapping the two would show "Added " with
      // no name.
      msg.value = "Added ${newName.value.trim()}"
      newName.value = ""
      reload.value = reload.value + 1
    }.onFailure { e ->
      err.value = e.message
    }
  }
}
