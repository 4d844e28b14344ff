package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * In-memory handoff of a prepped enquiry (text + files), observed by whichever
 * composable shares it.
 */
object WaEnquiryShare {
    /** Pending enquiry to share, or null. */
    val pending: MutableState<WaEnquiryPending?> = mutableStateOf<WaEnquiryPending?>(null)
}
