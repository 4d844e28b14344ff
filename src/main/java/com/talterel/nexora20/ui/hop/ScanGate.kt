package com.talterel.nexora20.ui.hop

/**
 * Decides which decoded codes are accepted and when a new item is added. The current time
 * is passed in, so the duplicate/cooldown logic stays pure and synchronous. Fields are
 * declared `@Volatile` so the state is safely published across threads.
 *
 * All timing is in milliseconds. `COOLDOWN_MS` is the minimum time between two accepted
 * codes; `GAP_MS` absorbs the frame-to-frame flicker of one held code.
 */
private class ScanGate {
    @Volatile private var lastCode: String? = null
    @Volatile private var lastSeen: Long = 0L
    @Volatile private var lastCount: Long = 0L
    @Volatile var paused: Boolean = false

    /** Whether [code], detected at [now], should become a new "+1". */
    fun accept(code: String, now: Long): Boolean {
        if (paused) return false
        // A held code refreshes lastSeen on every frame, so it stays suppressed while frames keep
        // arriving under GAP_MS apart. For example, A accepted at 1000, then seen at 1500 and
        // 2300, is never re-counted.
        if (code == lastCode && now - lastSeen < GAP_MS) {
            lastSeen = now
            return false
        }
        // The cooldown applies across different codes too. B at 1400 after A at 1000 is rejected
        // (400 < 600).
        if (now - lastCount < COOLDOWN_MS) return false
        lastCode = code
        lastSeen = now
        lastCount = now
        return true
    }

    fun reset() { lastCode = null; lastCount = 0L }

    companion object {
        const val COOLDOWN_MS = 600L
        const val GAP_MS = 900L
    }
}
