/*
 * Holds one mic turn's text and uptime clocks: begin() resets everything, add() appends confirmed
 * words, and all() joins them with the words still pending.
 */
package com.talterel.nexora20.ui.screens

import android.os.SystemClock

/** One mic turn's words + timing — pure state, no UI. */
internal class MicTurn {
    var active = false
    var sendNow = false
    var soFar = ""
    var pending = ""
    var resume: () -> Unit = {}
    private var startedAt = 0L
    private var voiceAt = 0L
    private fun now() = SystemClock.uptimeMillis()
    fun begin() { soFar = ""; pending = ""; sendNow = false; active = true; startedAt = now(); voiceAt = now() }
    /** Record that something was heard just now (silence window restarts here). */
    fun heardNow() { voiceAt = now() }
    /**
     * Confirmed text replaces pending, and blank text is dropped, so soFar "hi" plus " there "
     * becomes "hi there".
     */
    fun add(text: String) { pending = ""; if (text.isNotBlank()) soFar = "$soFar ${text.trim()}".trim() }
    fun all(): String = "$soFar $pending".trim()
    fun sinceVoice() = now() - voiceAt
    fun sinceStart() = now() - startedAt
}
