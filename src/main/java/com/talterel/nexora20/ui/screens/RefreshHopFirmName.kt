package com.talterel.nexora20.ui.screens

import android.content.Context
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.api.HopBusinessName
import com.talterel.nexora20.ui.hop.HopJsonApi
import com.talterel.nexora20.ui.update.ActiveUi
import com.talterel.nexora20.util.HopSettingsSync

/**
 * Resolves the firm name from the active hop-api firm and stores it for the
 * asked UI, then refreshes the hop settings from the API.
 */
internal suspend fun refreshHopFirmName(bizCtx: Context) {
    // Captured before any suspension, so the name goes to the UI that asked, even if another
    // becomes active meanwhile.
    val askedUi = ActiveUi.current
    val tok = NexoraAppGraph.tokenManager(bizCtx).peekAccessToken() ?: return
    // A failed fetch keeps the stored name; settings still refresh.
    runCatching { HopJsonApi.get(tok, "/api/v1/hop/firms").asJsonObject }.onSuccess { obj ->
        val active = obj.get("active")?.asString.orEmpty()
        val firm = obj.getAsJsonArray("firms")?.map { it.asJsonObject }
            ?.find { it.get("firm_ws")?.asString == active }
        HopBusinessName.setFor(askedUi, firm?.get("name")?.asString.orEmpty())
    }
    HopSettingsSync.refresh(tok)
}
