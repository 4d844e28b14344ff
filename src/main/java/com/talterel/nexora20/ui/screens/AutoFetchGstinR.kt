package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Debounced auto-fetch for the GSTIN field. It waits until input looks complete and stops
 * changing, then fills firm details.
 */
private suspend fun autoFetchGstinR(
    gstOkR: Boolean,
    gst: MutableState<String>,
    viewModel: AuthViewModel,
    gstFetchingR: MutableState<Boolean>,
    lastAutoFetchedGstR: MutableState<String>,
    gstHintR: MutableState<String>,
    firmName: MutableState<String>,
    address: MutableState<String>,
    location: MutableState<String>,
    state: MutableState<String>,
    pincode: MutableState<String>
) {
    val g = gst.value.trim().uppercase(Locale.US)
    // Anything under 15 characters, or input failing the format check, returns at once without
    // waiting.
    if (g.length < 15 || !gstOkR) return
    // Debounce: only fetch if the GSTIN is still unchanged after the delay
    delay(550)
    // Normalised the same way as g, so edits to spacing or letter case alone do not cancel the
    // fetch.
    val gNow = gst.value.trim().uppercase(Locale.US)
    if (gNow != g) return
    fetchMastersGstinR(gstOkR, viewModel, gst, gstFetchingR, lastAutoFetchedGstR, gstHintR, firmName, address, location, state, pincode, fromManualButton = false)
}
