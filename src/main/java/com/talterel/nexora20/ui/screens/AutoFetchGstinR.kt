package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Debounced auto-fetch for the GSTIN field. It waits until input looks complete and stops
 * changing, then fills firm details.
 */
internal suspend fun autoFetchGstinR(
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

/** Looks the GSTIN up and fills the retailer form's blank fields from the registration. */
internal fun fetchMastersGstinR(
    gstOkR: Boolean,
    viewModel: AuthViewModel,
    gst: MutableState<String>,
    gstFetchingR: MutableState<Boolean>,
    lastAutoFetchedGstR: MutableState<String>,
    gstHintR: MutableState<String>,
    firmName: MutableState<String>,
    address: MutableState<String>,
    location: MutableState<String>,
    state: MutableState<String>,
    pincode: MutableState<String>,
    fromManualButton: Boolean,
) {
    val g = gst.value.trim().uppercase(Locale.US)
    if (!gstOkR || g.length < 15) {
        if (fromManualButton) gstHintR.value = "Enter a valid 15-character GSTIN"
        return
    }
    // The automatic lookup runs once per GSTIN; the button always looks it up again.
    if (!fromManualButton && g == lastAutoFetchedGstR.value) return
    lastAutoFetchedGstR.value = g
    gstFetchingR.value = true
    viewModel.lookupMastersGstin(g) { r, err ->
        gstFetchingR.value = false
        if (r == null || r.ok == false) {
            gstHintR.value = err ?: r?.message ?: "GSTIN not found"
            return@lookupMastersGstin
        }
        // Typed values stay unless the lookup was asked for with the button.
        fun fill(field: MutableState<String>, v: String?) {
            if (!v.isNullOrBlank() && (fromManualButton || field.value.isBlank())) field.value = v.trim()
        }
        fill(firmName, r.tradeName ?: r.legalName ?: r.company)
        fill(address, r.address)
        fill(location, r.city)
        fill(state, r.state)
        fill(pincode, r.pincode)
        gstHintR.value = listOfNotNull(r.legalName, r.status, r.gstType).filter { it.isNotBlank() }.joinToString(" · ")
    }
}
