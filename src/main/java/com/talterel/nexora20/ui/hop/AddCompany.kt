package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.gson.JsonObject

// Posts the trimmed company form, then clears the busy flag.
internal suspend fun addCompany(
    token: String,
    contacts: SnapshotStateList<Map<String, String>>,
    name: MutableState<String>, gst: MutableState<String>,
    address: MutableState<String>, state: MutableState<String>,
    city: MutableState<String>, contact: MutableState<String>,
    designation: MutableState<String>, pincode: MutableState<String>,
    mobile: MutableState<String>, email: MutableState<String>,
    onAdded: (JsonObject) -> Unit,
    err: MutableState<String?>, busy: MutableState<Boolean>,
) {
    // The form fields are never cleared here; a failed post leaves them for correction and
    // resubmission.
    runCatching {
        // Text fields are trimmed, but each contacts entry is sent as is.
        HopJsonApi.post(token, "/api/v1/hop/dist/companies/add", mapOf(
            "company" to name.value.trim(), "gst_no" to gst.value.trim(),
            "address" to address.value.trim(), "state" to state.value.trim(),
            "city" to city.value.trim(), "contact_person" to contact.value.trim(),
            "contact_designation" to designation.value.trim(),
            "pincode" to pincode.value.trim(),
            "contacts" to contacts.toList(),
            "mobile" to mobile.value.trim(), "email" to email.value.trim(),
        )).asJsonObject
    }.onSuccess { d ->
        onAdded(d)
    }.onFailure { err.value = it.message }
    // Runs after either outcome; on success onAdded has already run.
    busy.value = false
}
