package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState

// Helpers ───────────────────────────────────────────────────────────────────

internal suspend fun saveStaff(
    name: MutableState<String>,
    desig: MutableState<String>,
    phone: MutableState<String>,
    payType: MutableState<String>,
    salary: MutableState<String>,
    joined: MutableState<String>,
    bank: MutableState<String>,
    login: MutableState<Long?>,
    active: MutableState<Boolean>,
    pfOn: MutableState<Boolean>,
    esiOn: MutableState<Boolean>,
    tdsOn: MutableState<Boolean>,
    basicPct: MutableState<String>,
    pt: MutableState<String>,
    tdsExtra: MutableState<String>,
    pan: MutableState<String>,
    uan: MutableState<String>,
    address: MutableState<String>,
    emName: MutableState<String>,
    emPhone: MutableState<String>,
    owner: MutableState<Boolean>,
    aadhaar: MutableState<String>,
    id: Long?,
    token: String,
    onDone: () -> Unit,
    err: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Blank or non-numeric salary is sent as 0.0, but basic_pct, pt_amount and tds_extra are sent
    // as null. Free-text fields are trimmed; pay_type and joined_on go as they are.
    val body = mutableMapOf<String, Any?>(
        "name" to name.value.trim(),
        "designation" to desig.value.trim(),
        "phone" to phone.value.trim(),
        "pay_type" to payType.value,
        "salary" to (salary.value.toDoubleOrNull() ?: 0.0),
        "joined_on" to joined.value,
        "bank_details" to bank.value.trim(),
        "user_id" to login.value,
        "active" to active.value,
        "pf_on" to pfOn.value,
        "esi_on" to esiOn.value,
        "tds_on" to tdsOn.value,
        "basic_pct" to basicPct.value.toDoubleOrNull(),
        "pt_amount" to pt.value.toDoubleOrNull(),
        "tds_extra" to tdsExtra.value.toDoubleOrNull(),
        "pan" to pan.value.trim(),
        "uan" to uan.value.trim(),
        "address" to address.value.trim(),
        "emergency_name" to emName.value.trim(),
        "emergency_phone" to emPhone.value.trim(),
    )
    // Aadhaar is sent only for owners.
    if (owner.value) body["aadhaar"] = aadhaar.value.trim()
    val r = runCatching {
        // No id means a new staff record (POST); otherwise the same body is PATCHed to that staff
        // id.
        if (id == null) HopJsonApi.post(token, "/api/v1/hop/salary/staff", body)
        else HopJsonApi.patch(token, "/api/v1/hop/salary/staff/$id", body)
    }
    // The error text can be null if the exception had no message.
    if (r.isSuccess) onDone() else err.value = r.exceptionOrNull()?.message
    // Busy is cleared on both paths, after onDone has run.
    busy.value = false
}
