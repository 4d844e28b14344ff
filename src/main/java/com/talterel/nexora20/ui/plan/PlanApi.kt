package com.talterel.nexora20.ui.plan

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.use
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the subscription, invite and billing endpoints. A response counts as
 * failed when the HTTP call fails or the JSON envelope says {"success":false,...}.
 */
object PlanApi {
    /**
     * The client is built on first use, with a 45-second timeout.
     */
    private val http by lazy { RetrofitClient.helperClient(readTimeoutSeconds = 45) }
    val gson = Gson()
    private val json = "application/json; charset=utf-8".toMediaType()
    /**
     * trimEnd keeps exactly one slash between host and path, since every path here starts with
     * "/".
     */
    private fun url(path: String) = RetrofitClient.getBaseUrl().trimEnd('/') + path

    private suspend fun call(token: String?, method: String, path: String, body: Map<String, Any?>? = null): JsonObject =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(url(path))
            // A null or blank token sends no Authorization header, which is how checkInvite calls
            // without auth.
            if (!token.isNullOrBlank()) req.header("Authorization", "Bearer $token")
            if (method == "POST") {
                // A POST with no body still sends "{}" as JSON, never an empty request body.
                req.post(gson.toJson(body ?: emptyMap<String, Any>()).toRequestBody(json))
            } else req.get()
            // use closes the response after the body is read, on both the success and the throw
            // path.
            http.newCall(req.build()).execute().use { r ->
                val text = r.body?.string() ?: ""
                // An empty or non-JSON body becomes an empty object. A 2xx then passes with no
                // "data", and a failure falls back to the generic HTTP message.
                val root = runCatching { gson.fromJson(text, JsonObject::class.java) }
                    .getOrNull() ?: JsonObject()
                // A call succeeds only on an HTTP 2xx with "success" absent, JSON null or true. So
                // 200 with {"success":false} throws, and 500 throws whatever the body says.
                val success = r.isSuccessful && (root.get("success") == null || root.get("success").isJsonNull || root.get("success").asBoolean)
                if (!success) {
                    // The server's error.message is preferred over the generic text built from the
                    // status code.
                    val msg = root.getAsJsonObject("error")?.get("message")?.asString
                        ?: plainHttpError("Request failed", r.code)
                    throw PlanApiException(msg)
                }
                root
            }
        }

    /** Extract the "data" object as a typed model. */
    private inline fun <reified T> JsonObject.dataAs(): T = gson.fromJson(get("data"), T::class.java)

    // ---- Plan ----
    suspend fun status(token: String?): PlanStatus =
        call(token, "GET", "/api/v1/subscription/status").dataAs()

    suspend fun redeem(token: String?, code: String): PlanStatus =
        call(token, "POST", "/api/v1/subscription/redeem", mapOf("code" to code)).dataAs()

    // ---- Activation codes ----
    suspend fun makeCodes(token: String?, days: Int, count: Int, forUser: String?, note: String?): List<ActivationCode> {
        val d = call(token, "POST", "/api/v1/subscription/codes",
            mapOf("duration_days" to days, "count" to count, "for_username" to forUser, "note" to note))
        val data = d.getAsJsonObject("data")
        // The "codes" array is returned as a list in server order.
        return gson.fromJson(data.get("codes"), Array<ActivationCode>::class.java).toList()
    }

    suspend fun listCodes(token: String?): List<ActivationCode> {
        val d = call(token, "GET", "/api/v1/subscription/codes")
        val data = d.getAsJsonObject("data")
        return gson.fromJson(data.get("codes"), Array<ActivationCode>::class.java).toList()
    }

    suspend fun revokeCode(token: String?, code: String) {
        // The code is trimmed so surrounding whitespace never reaches the path.
        call(token, "POST", "/api/v1/subscription/codes/${code.trim()}/revoke")
    }

    suspend fun listUsers(token: String?): List<PlanUser> {
        val d = call(token, "GET", "/api/v1/subscription/users")
        val data = d.getAsJsonObject("data")
        return gson.fromJson(data.get("users"), Array<PlanUser>::class.java).toList()
    }

    // ---- Company invites ----
    suspend fun inviteDesk(token: String?): InviteDesk =
        call(token, "GET", "/api/v1/invites").dataAs()

    suspend fun createInvite(token: String?, role: String, maxUses: Int, days: Int, features: List<String>? = null): CompanyInvite =
        call(token, "POST", "/api/v1/invites",
            mapOf("role" to role, "max_uses" to maxUses, "expires_in_days" to days, "features" to features)).dataAs()

    suspend fun team(token: String?): TeamDashboard =
        call(token, "GET", "/api/v1/invites/team").dataAs()

    suspend fun setMemberAccess(token: String?, memberId: Long, features: List<String>? = null, blocked: Boolean? = null) {
        // Only the arguments given are sent. With both null, the body is "{}".
        val body = mutableMapOf<String, Any?>()
        if (features != null) body["features"] = features
        if (blocked != null) body["blocked"] = blocked
        call(token, "POST", "/api/v1/invites/members/$memberId/access", body)
    }

    suspend fun revokeInvite(token: String?, code: String) {
        call(token, "POST", "/api/v1/invites/${code.trim()}/revoke")
    }

    suspend fun requestTeam(token: String?, members: Int, note: String) {
        call(token, "POST", "/api/v1/invites/team-request", mapOf("members" to members, "note" to note))
    }

    suspend fun teamRequests(token: String?): List<TeamRequest> {
        val d = call(token, "GET", "/api/v1/subscription/team-requests")
        val data = d.getAsJsonObject("data")
        return gson.fromJson(data.get("requests"), Array<TeamRequest>::class.java).toList()
    }

    // ---- Team upgrades ----
    suspend fun setTeamSize(token: String?, companyId: Long, maxMembers: Int) {
        call(token, "POST", "/api/v1/subscription/companies/$companyId/team", mapOf("max_members" to maxMembers))
    }

    suspend fun declineTeamRequest(token: String?, requestId: Long) {
        call(token, "POST", "/api/v1/subscription/team-requests/$requestId/decline")
    }

    // ---- Billing ----
    suspend fun billingProducts(token: String?): BillingProducts =
        call(token, "GET", "/api/v1/billing/products").dataAs()

    suspend fun createOrder(token: String?, productCode: String, quantity: Int = 1): BillingOrder =
        call(token, "POST", "/api/v1/billing/orders",
            mapOf("product_code" to productCode, "quantity" to quantity)).dataAs()

    suspend fun orderStatus(token: String?, orderToken: String): BillingOrder =
        call(token, "GET", "/api/v1/billing/orders/$orderToken").dataAs()

    /** Absolute URL for a path on the API host. */
    fun payUrl(path: String): String = url(path)

    suspend fun createSubscription(token: String?, productCode: String): BillingOrder =
        call(token, "POST", "/api/v1/billing/subscriptions", mapOf("product_code" to productCode)).dataAs()

    suspend fun subscriptions(token: String?): List<BillingSubscription> {
        val d = call(token, "GET", "/api/v1/billing/subscriptions")
        val data = d.getAsJsonObject("data")
        return gson.fromJson(data.get("subscriptions"), Array<BillingSubscription>::class.java).toList()
    }

    suspend fun cancelSubscription(token: String?, subToken: String) {
        call(token, "POST", "/api/v1/billing/subscriptions/$subToken/cancel")
    }

    // ---- Approval ----
    /** Current account-approval status for the signed-in user, "not_needed" when absent. */
    suspend fun approval(token: String?): String {
        val d = call(token, "GET", "/api/v1/auth/approval").getAsJsonObject("data")
        // Returns "not_needed" when "data" is missing or "approval" is absent or JSON null.
        return d?.get("approval")?.takeUnless { it.isJsonNull }?.asString ?: "not_needed"
    }

    // ---- Login requests ----
    suspend fun loginRequests(token: String?): List<LoginRequest> {
        val d = call(token, "GET", "/api/v1/invites/login-requests")
        val data = d.getAsJsonObject("data")
        return gson.fromJson(data.get("requests"), Array<LoginRequest>::class.java).toList()
    }

    suspend fun decideLogin(token: String?, requestId: Long, approve: Boolean) {
        call(token, "POST", "/api/v1/invites/login-requests/$requestId", mapOf("approve" to approve))
    }

    suspend fun signOutMember(token: String?, memberId: Long) {
        call(token, "POST", "/api/v1/invites/members/$memberId/signout")
    }

    suspend fun deleteMember(token: String?, memberId: Long) {
        call(token, "POST", "/api/v1/admin/users/$memberId/delete")
    }

    /** Public (no auth). */
    suspend fun checkInvite(code: String): InviteCheck {
        // The trimmed code goes into the query string, so it is URL-encoded. A code with "&" or a
        // space cannot split the query.
        val q = "/api/v1/invites/check?code=" + URLEncoder.encode(code.trim(), "UTF-8")
        return call(null, "GET", q).dataAs()
    }
}
