package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Confirms one imported SO mail, reports whether it was ignored or applied, and reloads.
 */
class ConfirmMailAction(
  private val answers: Map<String, String>,
  private val distributorId: Long?,
  private val id: Long,
  private val message: MutableState<String>,
  private val items: MutableState<List<JsonObject>>,
  private val reload: suspend (MutableState<List<JsonObject>>, String) -> Unit,
) {
  suspend operator fun invoke(token: String) {
    val body = JsonObject().apply {
      add("answers", JsonObject().also { a -> answers.forEach { (k, v) -> a.addProperty(k, v) } })
      // When null, distributor_id is left out of the body entirely rather than sent as JSON null.
      if (distributorId != null) addProperty("distributor_id", distributorId)
    }
    withContext(Dispatchers.IO) {
      soMailCall(token, "POST", "/api/v1/so-mail/imports/$id/confirm", body.toString())
    }
    // A single "ignore" answer makes the whole mail report as ignored, even if other answers
    // apply.
    val ignored = answers.values.any { it == "ignore" }
    message.value =
      if (ignored) "Mail ignored." else "Saved: SOs matched and payment settings updated."
    reload(items, token)
  }
}
