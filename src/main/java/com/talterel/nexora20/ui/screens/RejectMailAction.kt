package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rejects one imported SO mail and reloads.
 */
class RejectMailAction(
  private val id: Long,
  private val items: MutableState<List<JsonObject>>,
  private val reload: suspend (MutableState<List<JsonObject>>, String) -> Unit,
) {
  suspend operator fun invoke(token: String) {
    // The call runs on the IO dispatcher; the reload afterwards runs back on the caller's context.
    withContext(Dispatchers.IO) {
      soMailCall(token, "POST", "/api/v1/so-mail/imports/$id/reject")
    }
    reload(items, token)
  }
}
