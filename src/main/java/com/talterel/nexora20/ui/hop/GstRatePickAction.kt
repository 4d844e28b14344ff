package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

/** Closes the GST rate picker and reports the picked rate and its kind. */
private class GstRatePickAction(
    private val onPick: (String, String) -> Unit,
    private val r: Double,
    private val k: String,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Whole rates drop the fraction, so 18.0 becomes "18" while 0.25 stays; kinds other than
        // none or exempt become empty.
        open.value = false; onPick(if (r == r.toLong().toDouble()) r.toLong().toString() else "$r", if (k == "none" || k == "exempt") k else "")
    }
}
