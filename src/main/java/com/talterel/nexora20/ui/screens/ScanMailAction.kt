package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scans Gmail for SO mails, reports the outcome, and reloads the list.
 */
class ScanMailAction(
  private val message: MutableState<String>,
  private val items: MutableState<List<JsonObject>>,
  private val reload: suspend (MutableState<List<JsonObject>>, String) -> Unit,
) {
  suspend operator fun invoke(token: String) {
    val res = withContext(Dispatchers.IO) {
      soMailCall(token, "POST", "/api/v1/so-mail/scan")
    }
    val d = obj(res, "data")
    // Only an explicit false counts as not connected; a missing data object or flag falls through
    // to the counts.
    val notConnected = d?.get("connected")?.asBoolean == false
    message.value =
      if (notConnected) "Connect Gmail above first."
      else "Found ${num(d, "matched")?.toInt() ?: 0} SO mails · ${num(d, "staged")?.toInt() ?: 0} new"
    // Runs even when Gmail is not connected.
    reload(items, token)
  }
}

private fun obj(o: JsonObject?, key: String): JsonObject? = o?.get(key)?.takeIf { it.isJsonObject }?.asJsonObject

private fun num(o: JsonObject?, key: String): Double? =
  o?.get(key)?.takeUnless { it.isJsonNull }?.let { runCatching { it.asDouble }.getOrNull() }
