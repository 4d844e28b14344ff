package com.talterel.nexora20.ui.team

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talterel.nexora20.data.api.RetrofitClient
import com.talterel.nexora20.ui.viewmodels.core.plainHttpError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Thin calls onto nexora team/duty/attendance endpoints. */
object TeamApi {

    /**
     * Built on first use and shared by every call in this object.
     */
    private val http: OkHttpClient by lazy { RetrofitClient.helperClient(45L) }
    private val gson = Gson()
    private val json = "application/json; charset=utf-8".toMediaType()

    /**
     * Every call runs on the IO dispatcher because execute() blocks. A failure, whether HTTP or a
     * false "success" flag, throws TeamApiException.
     */
    private suspend fun call(token: String, method: String, path: String, body: Any? = null): JsonObject =
        withContext(Dispatchers.IO) {
            val b = Request.Builder()
                .url(RetrofitClient.getBaseUrl().trimEnd('/') + path)
                .header("Authorization", "Bearer $token")
            // Only "POST" and "DELETE" are special; any other method string is sent as GET.
            when (method) {
                "POST" -> b.post(gson.toJson(body ?: emptyMap<String, Any>()).toRequestBody(json))
                "DELETE" -> b.delete()
                else -> b.get()
            }
            http.newCall(b.build()).execute().use { resp ->
                val obj = runCatching { gson.fromJson(resp.body?.string().orEmpty(), JsonObject::class.java) }
                    .getOrNull() ?: JsonObject()
                // A missing or null "success" flag counts as success.
                if (!resp.isSuccessful || obj.get("success")?.takeUnless { it.isJsonNull }?.asBoolean == false) {
                    // Both fields are optional, so the exception code may be null.
                    val err = obj.getAsJsonObject("error")
                    throw TeamApiException(
                        err?.get("code")?.asString,
                        err?.get("message")?.asString ?: plainHttpError("Request failed", resp.code),
                    )
                }
                obj
            }
        }

    private inline fun <reified T> data(obj: JsonObject): T =
        gson.fromJson(obj.get("data"), T::class.java)

    // ── Own duty ──────────────────────────────────────────────────────────

    suspend fun duty(token: String): DutyStatus =
        data(call(token, "GET", "/api/v1/team/duty"))

    suspend fun startDay(token: String, lat: Double?, lng: Double?, accuracy: Float?, mock: Boolean): DutyStatus =
        data(
            call(
                token, "POST", "/api/v1/team/duty/start",
                mapOf("lat" to lat, "lng" to lng, "accuracy" to accuracy, "mock" to mock),
            ),
        )

    suspend fun endDay(token: String, lat: Double?, lng: Double?, note: String? = null, approver: String? = null): DutyStatus =
        data(
            call(
                token, "POST", "/api/v1/team/duty/end",
                mapOf("lat" to lat, "lng" to lng, "note" to note, "approver" to approver),
            ),
        )

    suspend fun requestDay(token: String, date: String?, note: String?, approver: String?) {
        call(
            token, "POST", "/api/v1/team/attendance/me/request",
            mapOf("date" to date, "note" to note, "approver" to approver),
        )
    }

    suspend fun requests(token: String, status: String = "pending"): List<AttendanceRequest> {
        // status is inserted into the query string without URL encoding.
        val obj = call(token, "GET", "/api/v1/team/attendance/requests?status=$status")
        return gson.fromJson(obj.getAsJsonObject("data").get("requests"), Array<AttendanceRequest>::class.java).toList()
    }

    suspend fun decideRequest(token: String, id: Long, approve: Boolean, reply: String) {
        call(token, "POST", "/api/v1/team/attendance/requests/$id", mapOf("approve" to approve, "reply" to reply))
    }

    /** Work sites available to the member for duty. */
    suspend fun mySites(token: String): List<WorkSite> {
        val obj = call(token, "GET", "/api/v1/team/duty/sites")
        return gson.fromJson(obj.getAsJsonObject("data").get("sites"), Array<WorkSite>::class.java).toList()
    }

    // ── Location batches ───────────────────────────────────────────────────

    /**
     * Uploads a batch. Returns true when accepted; false on NOT_ON_DUTY, FEATURE_OFF
     * or ACCOUNT_BLOCKED. Other errors propagate.
     */
    suspend fun sendPoints(token: String, points: List<Map<String, Any?>>): Boolean = try {
        call(token, "POST", "/api/v1/team/location", mapOf("points" to points))
        true
    } catch (e: TeamApiException) {
        // Only these three codes map to false. Any other error, including one with no code, is
        // rethrown.
        if (e.code == "NOT_ON_DUTY" || e.code == "FEATURE_OFF" || e.code == "ACCOUNT_BLOCKED") false
        else throw e
    }

    // ── Reads ─────────────────────────────────────────────────────────────

    suspend fun live(token: String): List<LiveMember> {
        val obj = call(token, "GET", "/api/v1/team/live")
        return gson.fromJson(obj.getAsJsonObject("data").get("members"), Array<LiveMember>::class.java).toList()
    }

    /**
     * A null date leaves out the query parameter entirely.
     */
    suspend fun memberDay(token: String, memberId: Long, date: String?): MemberDay =
        data(call(token, "GET", "/api/v1/team/members/$memberId/day" + date?.let { "?date=$it" }.orEmpty()))

    suspend fun myDay(token: String, date: String?): MyDay =
        data(call(token, "GET", "/api/v1/team/attendance/me/day" + date?.let { "?date=$it" }.orEmpty()))

    suspend fun attendance(token: String, month: String, mine: Boolean): AttendanceSheet {
        // The same month query is used for both the member's own sheet and the team sheet.
        val path = if (mine) "/api/v1/team/attendance/me" else "/api/v1/team/attendance"
        return data(call(token, "GET", "$path?month=$month"))
    }

    suspend fun setRules(token: String, full: Double, half: Double): AttendanceRules =
        data(call(token, "POST", "/api/v1/team/attendance/rules", mapOf("full_day_hours" to full, "half_day_hours" to half)))

    // ── Work sites ────────────────────────────────────────────────────────

    suspend fun sites(token: String): List<WorkSite> {
        val obj = call(token, "GET", "/api/v1/team/sites")
        return gson.fromJson(obj.getAsJsonObject("data").get("sites"), Array<WorkSite>::class.java).toList()
    }

    /**
     * With a null id, the "id" key is dropped from the body.
     */
    suspend fun saveSite(token: String, name: String, lat: Double, lng: Double, radiusM: Int, id: Long? = null): WorkSite =
        data(call(token, "POST", "/api/v1/team/sites", mapOf("id" to id, "name" to name, "lat" to lat, "lng" to lng, "radius_m" to radiusM)))

    suspend fun deleteSite(token: String, id: Long) {
        call(token, "DELETE", "/api/v1/team/sites/$id")
    }

    suspend fun setMemberSites(token: String, memberId: Long, siteIds: List<Long>) {
        call(token, "POST", "/api/v1/team/members/$memberId/sites", mapOf("site_ids" to siteIds))
    }
}
