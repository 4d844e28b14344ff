package com.talterel.nexora20.ui.screens

import android.content.Context

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talterel.nexora20.NexoraAppGraph
import com.talterel.nexora20.data.model.Customer
import com.talterel.nexora20.ui.hop.HopConfirmNeeded
import com.talterel.nexora20.ui.hop.hopPostJson
import com.talterel.nexora20.ui.viewmodels.AuthViewModel

import java.util.Locale

import kotlinx.coroutines.CoroutineScope

private suspend fun saveHopDocument(
    qCtx: Context, vendorSide: Boolean,
    qName: MutableState<String>, qPhone: MutableState<String>, qGstin: MutableState<String>,
    qCity: MutableState<String>, qAddress: MutableState<String>, qState: MutableState<String>,
    qEmail: MutableState<String>, qContact: MutableState<String>, qGstType: MutableState<String>,
    qForce: MutableState<Boolean>, viewModel: AuthViewModel,
    formScroll: ScrollState, keepScroll: CoroutineScope,
    selectedCustomer: MutableState<Customer?>, quickAddOpen: MutableState<Boolean>,
    qErr: MutableState<String?>, qBusy: MutableState<Boolean>,
) {
    val tk = NexoraAppGraph.tokenManager(qCtx).peekAccessToken().orEmpty()
    // vendorSide picks both the endpoint and which list is refreshed afterwards.
    val path = if (vendorSide) "/api/v1/hop/vendors" else "/api/v1/hop/customers"
    // Optional fields that are blank are left out of the body rather than sent as empty strings.
    val body = JsonObject().apply {
        addProperty("company", qName.value.trim())
        addProperty("mobile", qPhone.value)
        addProperty("from_txn_form", true)
        // Uppercasing with Locale.US keeps GSTIN letters independent of the device locale.
        if (qGstin.value.isNotBlank()) addProperty("gst_no", qGstin.value.trim().uppercase(Locale.US))
        if (qCity.value.isNotBlank()) addProperty("city", qCity.value.trim())
        if (qAddress.value.isNotBlank()) addProperty("address", qAddress.value.trim())
        if (qState.value.isNotBlank()) addProperty("state", qState.value.trim())
        if (qEmail.value.isNotBlank()) addProperty("email", qEmail.value.trim())
        if (qContact.value.isNotBlank()) addProperty("contact_person", qContact.value.trim())
        if (qGstType.value.isNotBlank()) addProperty("gst_type", qGstType.value.trim())
        if (qForce.value) addProperty("force_save", true)
    }
    runCatching { hopPostJson(tk, path, body) }.onSuccess { json ->
        stayPut(formScroll, keepScroll)
        // Vendor and customer responses are both read as Customer and become the selected entry.
        selectedCustomer.value = Gson().fromJson(json, Customer::class.java)
        if (vendorSide) viewModel.fetchHopVendors(false) else viewModel.fetchCustomers(false)
        quickAddOpen.value = false
    }.onFailure { ex ->
        qErr.value = ex.message
        // The server asked for confirmation; the next save sends force_save.
        if (ex is HopConfirmNeeded) qForce.value = true
    }
    // runCatching absorbs any failure from the post, so the busy flag is cleared after both
    // success and failure.
    qBusy.value = false
}
