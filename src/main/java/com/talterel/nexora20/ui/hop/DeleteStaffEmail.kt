package com.talterel.nexora20.ui.hop

import java.net.URLEncoder

suspend fun deleteStaffEmail(token: String, email: String) {
    // Encoded so a + in the address isn't read as a space.
    HopJsonApi.delete(token, "/api/v1/hop/staff-permissions/emails?email=${URLEncoder.encode(email, "UTF-8")}")
}
