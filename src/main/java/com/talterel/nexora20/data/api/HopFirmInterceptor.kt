package com.talterel.nexora20.data.api

import com.talterel.nexora20.ui.hop.ClaudeNotes
import com.talterel.nexora20.ui.hop.HopSync
import com.talterel.nexora20.ui.update.ActiveUi
import okhttp3.Interceptor
import okhttp3.Response

/** Tags every /api/v1 call with the active UI scope (X-Nexora-UI) and the
 *  active firm (X-Hop-Firm).
 *
 *  For non-GET HOP calls, X-Nexora-Sync (backend sync epoch) is fed to
 *  [HopSync] so own writes can be told apart from other changes. */
class HopFirmInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var req = chain.request()
        val path = req.url.encodedPath
        // Calls outside /api/v1 pass through with no scope headers and no own-write tracking.
        if (!path.startsWith("/api/v1")) return chain.proceed(req)
        val ui = ActiveUi.current
        // An explicit per-call UI (ClaudeNotes.notesUi — set only by the
        // Claude Notes tab) overrides the global ActiveUi / X-Hop-Firm: strip
        // the global firm and send ONLY the per-call UI.
        val notesUi = ClaudeNotes.notesUi
        // This returns early, so notes calls, even writes, never reach the HopSync own-write
        // tracking below.
        if (notesUi.isNotBlank() && path.startsWith("/api/v1/hop/notes")) {
            return chain.proceed(
                req.newBuilder()
                    .header("X-Nexora-UI", notesUi)
                    .removeHeader("X-Hop-Firm")
                    .build()
            )
        }
        // Tell the backend which UI scope this call is from.
        if (ui.isNotBlank() && req.header("X-Nexora-UI") == null) {
            req = req.newBuilder().header("X-Nexora-UI", ui).build()
        }
        if (req.header("X-Hop-Firm") == null) {
            val ws = HopFirm.current
            if (ws.isNotBlank()) req = req.newBuilder().header("X-Hop-Firm", ws).build()
        }
        val isWrite = req.method != "GET" && path.startsWith("/api/v1/hop/")
        // The start mark must come before proceed() and the done mark after it. The epoch is null
        // when the header is absent or not an integer.
        if (isWrite) HopSync.ownWriteStart()
        val resp = chain.proceed(req)
        if (isWrite) HopSync.ownWriteDone(resp.header("X-Nexora-Sync")?.toIntOrNull())
        return resp
    }
}
