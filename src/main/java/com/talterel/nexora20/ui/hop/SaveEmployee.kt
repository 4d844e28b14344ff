package com.talterel.nexora20.ui.hop

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.talterel.nexora20.R

/**
 * Saves the employee record: posts it when new or taken from bills, posts it with the
 * user id when details are needed, otherwise patches the existing staff entry.
 */
internal suspend fun saveEmployee(
    row: JsonObject?,
    name: MutableState<String>,
    phone: MutableState<String>,
    desig: MutableState<String>,
    ptype: MutableState<String>,
    needsDetails: Boolean,
    isNew: Boolean,
    token: String,
    ctx: Context,
    onSaved: (String?) -> Unit,
    msg: MutableState<String?>,
    setBusy: (Boolean) -> Unit,
) {
    val base = buildMap {
        put("name", name.value.trim())
        put("phone", phone.value.trim())
        put("designation", desig.value.trim())
        val pt = ptype.value
        // A non-blank person type wins; pay_how is sent only when it is blank and the row came
        // from bills.
        when {
            pt.isNotBlank() -> put("person_type", pt)
            row != null && b(row, "from_bills") -> put("pay_how", "commission")
        }
    }

    val res = runCatching {
        when {
            // Rows from bills are posted as new records even though a row exists.
            isNew || (row != null && b(row, "from_bills")) ->
                HopJsonApi.post(token, "/api/v1/hop/employees", base).asJsonObject
            // Reached only when not new, so row must be non-null; a null row throws inside
            // runCatching and ends up in msg.
            needsDetails -> HopJsonApi.post(
                token, "/api/v1/hop/employees", base + ("user_id" to num(row!!, "user_id").toInt()),
            ).asJsonObject
            else -> HopJsonApi.patch(token, "/api/v1/hop/employees/${num(row!!, "staff_id").toInt()}", base).asJsonObject
        }
    }
    res.onSuccess { saved ->
        msg.value = ctx.getString(R.string.emp_saved)
        Toast.makeText(ctx, ctx.getString(R.string.emp_saved), Toast.LENGTH_SHORT).show()
        val staffId = num(saved, "id").toInt()
        // Ids get an s prefix, e.g. id 42 gives "s42"; an id not above zero yields null.
        onSaved(if (staffId > 0) "s$staffId" else null)
    }.onFailure { msg.value = it.message }
    // Runs after both success and failure.
    setBusy(false)
}
