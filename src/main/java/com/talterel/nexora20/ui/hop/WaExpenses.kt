package com.talterel.nexora20.ui.hop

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
}
