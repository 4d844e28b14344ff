package com.talterel.nexora20.ui.hop

import android.content.Context
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.ui.update.ActiveUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Behaviour feed. Only the business profile records; distributor mode never does.
 * Fire-and-forget.
 */
object HopEngage {
    /**
     * SupervisorJob keeps one failed post from cancelling later ones; runCatching also swallows
     * the error.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A blank ActiveUi counts as business, so only distributor mode stops recording.
     */
    fun isBusiness(): Boolean = !HopMode.distributor.value &&
        ActiveUi.current.let { it.isBlank() || it == "business" }

    fun track(ctx: Context, kind: String, key: String, label: String = "") {
        if (!isBusiness() || key.isBlank()) return
        // With no access token the event is dropped, not queued.
        val tok = NexoraAppGraph.tokenManager(ctx).peekAccessToken() ?: return
        io.launch {
            runCatching {
                HopJsonApi.post(tok, "/api/v1/hop/engage/event",
                    mapOf("kind" to kind, "key" to key, "label" to label))
            }
        }
    }
}
