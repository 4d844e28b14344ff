package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

// Sets the article's selling price to the suggested one, then triggers a reload.
internal suspend fun applyPriceChange(
    token: String, a: JsonObject, apply: MutableState<JsonObject?>,
    reload: MutableIntState, err: MutableState<String?>, busy: MutableState<Boolean>,
) {
  runCatching {
    // A missing or null product_id throws here and ends up in err.
    val body = mapOf("id" to a["product_id"].asLong,
      "selling_price" to d(a, "suggested_selling_price"))
    HopJsonApi.post(token, "/api/v1/hop/dist/articles", body)
  }.onSuccess {
    // apply is also cleared on failure, so it closes either way.
    apply.value = null
    reload.intValue = reload.intValue + 1
  }.onFailure { err.value = it.message; apply.value = null }
  busy.value = false
}
