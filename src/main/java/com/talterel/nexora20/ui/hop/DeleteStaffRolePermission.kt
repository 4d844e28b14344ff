package com.talterel.nexora20.ui.hop

import java.net.URLEncoder

internal suspend fun deleteStaffRolePermission(token: String, name: String) {
    // Encoded so spaces or & in the name keep the query intact.
    HopJsonApi.delete(
        token,
        "/api/v1/hop/staff-permissions/roles?name=${URLEncoder.encode(name, "UTF-8")}",
    )
}
