package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Same debounce as autoFetchGstinR, but contact is also passed to fetchMastersGstin.
 */
private suspend fun autoFetchGstin(
    gstOk: Boolean,
    gst: MutableState<String>,
    viewModel: AuthViewModel,
    gstFetching: MutableState<Boolean>,
    lastAutoFetchedGst: MutableState<String>,
    gstHint: MutableState<String>,
    firmName: MutableState<String>,
    contact: MutableState<String>,
    address: MutableState<String>,
    location: MutableState<String>,
    state: MutableState<String>,
    pincode: MutableState<String>
) {
    // Trimmed and uppercased with Locale.US, so the check after the delay compares like with like.
    val g = gst.value.trim().uppercase(Locale.US)
    // Partial GSTINs under 15 characters never start the delay.
    if (g.length < 15) return
    if (!gstOk) return
    // Debounce: only fetch if the GSTIN is still unchanged after the delay
    delay(550)
    val gNow = gst.value.trim().uppercase(Locale.US)
    if (gNow != g) return
    // fromManualButton = false marks this as the automatic path.
    fetchMastersGstin(
        gstOk,
        viewModel,
        gst,
        gstFetching,
        lastAutoFetchedGst,
        gstHint,
        firmName,
        contact,
        address,
        location,
        state,
        pincode,
        fromManualButton = false
    )
}
