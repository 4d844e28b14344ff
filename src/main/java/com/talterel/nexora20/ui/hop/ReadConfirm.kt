package com.talterel.nexora20.ui.hop

/* Confirms a scanned code only after [NEED] consecutive identical reads,
 * each less than 700 ms after the previous one. */
internal class ReadConfirm {
    companion object { const val NEED = 3 }
    private var last: String? = null
    private var at = 0L
    private var streak = 0
    /* true once the same code has been read NEED times in a row */
    fun seen(code: String, now: Long): Boolean {
        // A different code, or a gap of 700 ms or more, restarts the count at 1. Reads at 0, 500
        // and 1100 ms confirm on the third.
        streak = if (code == last && now - at < 700) streak + 1 else 1
        // Further matching reads keep returning true.
        last = code; at = now; return streak >= NEED
    }
}
