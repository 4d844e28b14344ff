package com.talterel.nexora20.data.remote

import com.talterel.nexora20.data.api.ApiService
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.data.model.UpdateUserRoleRequest

/**
 * Short names some screens use for the shared Retrofit service: [nexoraApi] is the app's
 * [ApiService], [service] holds the team calls made in another form than the service's own.
 */
object ApiClient {
    val nexoraApi: ApiService get() = RetrofitClient.apiService

    val service: TeamCalls get() = TeamCalls

    object TeamCalls {
        /** Sets a member's role ({"role": ...}) through the workspace user-role call. */
        suspend fun setMemberRole(token: String, id: String, body: Map<String, String>) =
            RetrofitClient.apiService.updateWorkspaceUserRole(token, id.toLong(), UpdateUserRoleRequest(body.getValue("role")))
    }
}
