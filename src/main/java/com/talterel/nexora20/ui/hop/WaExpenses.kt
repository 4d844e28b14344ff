package com.talterel.nexora20.ui.hop

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Shared state for saving a WhatsApp chat as expenses: the pending
 * screenshots and whether the expense screen is open.
 */
object WaExpenses {
    val open: MutableState<Boolean> = mutableStateOf(false)
    val pending: MutableState<WaPending?> = mutableStateOf<WaPending?>(null)

    /**
     * Heuristic: "WhatsApp Chat with <name>" -> "<name>" (checks subject, then filenames).
     * Falls back to a neutral label when no chat name can be detected.
     */
    fun chatName(subject: String?, fileNames: List<String>): String {
        val seen = (listOfNotNull(subject) + fileNames)
        for (s in seen) {
            // Subject is tried before file names and the first match wins, e.g. "WhatsApp Chat -
            // Team.txt" gives "Team".
            Regex("WhatsApp Chat (?:with|-)\\s*(.+?)(?:\\.(?:zip|txt))?$", RegexOption.IGNORE_CASE)
                .find(s.trim())?.let { return it.groupValues[1].trim() }
        }
        return "Shared screenshots"
    }

    /**
     * Remembers [p]'s chat as an expenses source of the firm open now, then starts its import in
     * the background; returns the note to show.
     */
    suspend fun learnSource(ctx: Context, token: String, p: WaPending): String {
        HopJsonApi.post(token, "/api/v1/hop/wa/source", mapOf("chat" to p.chat))
        WaUpload.start(ctx, p)
        pending.value = null
        return "“${p.chat}” remembered — uploading in the background"
    }
}
