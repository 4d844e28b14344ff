package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.data.api.HopFirm

private suspend fun moveFirmUi(
    token: String,
    firm: JsonObject,
    otherUi: String,
    moving: MutableState<JsonObject?>,
    firms: MutableState<List<JsonObject>>,
    context: Context,
    reload: MutableState<Int>,
    err: MutableState<String?>
) {
    // A failed request, or a firm without firm_ws, ends in err rather than throwing.
    runCatching {
        hopPostJson(token, "/api/v1/hop/firms/move-ui", JsonObject().apply {
            addProperty("firm_ws", firm.get("firm_ws").asString)
            addProperty("ui", otherUi)
        })
    }.onSuccess {
        val wasCurrent = firm.get("firm_ws").asString == HopFirm.current
        moving.value = null
        // Moving the open firm away switches to the main firm (is_main == 1); any other move only
        // bumps reload to refetch.
        if (wasCurrent) {
            switchTo(context, firms.value.first { it.get("is_main").asInt == 1 })
        } else reload.value++
    }.onFailure { err.value = it.message }
}
