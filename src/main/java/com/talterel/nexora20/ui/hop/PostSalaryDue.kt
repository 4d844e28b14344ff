package com.talterel.nexora20.ui.hop

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.YearMonth

internal suspend fun postSalaryDue(
    token: String,
    month: YearMonth,
    due: JsonObject,
    mode: MutableState<String>,
    account: MutableState<Long?>,
    challan: MutableState<String>,
    date: MutableState<String>,
    onChanged: () -> Unit,
    paying: MutableState<JsonObject?>,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // Only the challan reference is trimmed. The month is sent in YearMonth's yyyy-MM form.
        val payload = mapOf(
            "month" to month.toString(),
            "kind" to s(due, "kind"),
            "payment_mode" to mode.value,
            "payment_account_id" to account.value,
            "challan_ref" to challan.value.trim(),
            "date" to date.value,
        )
        HopJsonApi.post(token, "/api/v1/hop/salary/dues", payload)
    }.onSuccess {
        paying.value = null
        onChanged()
    }.onFailure { msg.value = it.message }
    // Cleared after both outcomes. Only success resets paying and calls onChanged.
    busy.value = false
}
