package com.talterel.nexora20.ui.hop

import java.net.URLEncoder

internal suspend fun deleteStaffEmailPermission(token: String, email: String) {
    // Encoded so + or & in the email survive the query string.
    HopJsonApi.delete(
        token,
        "/api/v1/hop/staff-permissions/emails?email=${URLEncoder.encode(email, "UTF-8")}",
    )
}
