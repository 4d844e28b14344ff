package com.talterel.nexora20.ui.hop

import com.google.gson.JsonObject

/** Delete an advance, then refresh. The result is not surfaced. */
internal suspend fun deleteSalaryAdvance(token: String, a: JsonObject, onChanged: () -> Unit) {
    // Failures are swallowed, and onChanged runs whether or not deletion succeeded.
    kotlin.runCatching {
        HopJsonApi.delete(token, "/api/v1/hop/salary/advances/${l(a, "id")}")
    }
    onChanged()
}
