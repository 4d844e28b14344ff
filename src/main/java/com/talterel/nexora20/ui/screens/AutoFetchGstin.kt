package com.talterel.nexora20.ui.screens

import androidx.compose.runtime.MutableState
import com.talterel.nexora20.ui.viewmodels.AuthViewModel
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Same debounce as autoFetchGstinR, but contact is also passed to fetchMastersGstin.
 */
internal suspend fun autoFetchGstin(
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

/** Looks the GSTIN up and fills the party form's blank fields from the registration. */
internal fun fetchMastersGstin(
    gstOk: Boolean,
    viewModel: AuthViewModel,
    gst: MutableState<String>,
    gstFetching: MutableState<Boolean>,
    lastAutoFetchedGst: MutableState<String>,
    gstHint: MutableState<String>,
    firmName: MutableState<String>,
    contact: MutableState<String>,
    address: MutableState<String>,
    location: MutableState<String>,
    state: MutableState<String>,
    pincode: MutableState<String>,
    fromManualButton: Boolean,
) {
    val g = gst.value.trim().uppercase(Locale.US)
    if (!gstOk || g.length < 15) {
        if (fromManualButton) gstHint.value = "Enter a valid 15-character GSTIN"
        return
    }
    // The automatic lookup runs once per GSTIN; the button always looks it up again.
    if (!fromManualButton && g == lastAutoFetchedGst.value) return
    lastAutoFetchedGst.value = g
    gstFetching.value = true
    viewModel.lookupMastersGstin(g) { r, err ->
        gstFetching.value = false
        if (r == null || r.ok == false) {
            gstHint.value = err ?: r?.message ?: "GSTIN not found"
            return@lookupMastersGstin
        }
        // Typed values stay unless the lookup was asked for with the button.
        fun fill(field: MutableState<String>, v: String?) {
            if (!v.isNullOrBlank() && (fromManualButton || field.value.isBlank())) field.value = v.trim()
        }
        fill(firmName, r.tradeName ?: r.legalName ?: r.company)
        fill(contact, r.legalName)
        fill(address, r.address)
        fill(location, r.city)
        fill(state, r.state)
        fill(pincode, r.pincode)
        gstHint.value = listOfNotNull(r.legalName, r.status, r.gstType).filter { it.isNotBlank() }.joinToString(" · ")
    }
}
