package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

/**
 * Reloads the SO-mail item list.
 */
class ReloadItemsAction(
  private val items: MutableState<List<JsonObject>>,
  private val reload: suspend (MutableState<List<JsonObject>>, String) -> Unit,
) {
  /**
   * Hands over the shared list state so the reload can replace its value.
   */
  suspend operator fun invoke(token: String) {
    reload(items, token)
  }
}
